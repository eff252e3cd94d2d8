/*
 * Keeps sound, delay, run state and log values as typed SharedPreferences properties, each bound
 * through PreferencesDelegate to a key and a default. Its tip key differs from
 * NotificationsStore's, so both stores can share one preferences file without colliding.
 */
package com.lornebex.lucidlynew.preferences

import android.content.SharedPreferences
import com.lornebex.lucidlynew.utils.Constants

class OrderStore(preferences: SharedPreferences) {

    companion object {

        const val TIP_SHOWED = "order_tip_showed"
        const val USE_CUSTOM_DURATION = "use_custom_duration"
        const val CUSTOM_DURATION = "custom_duration"
        const val SOUND_INTERVAL = "sound_interval"

        const val IS_WORKING = "is_working"
        const val DELAY = "delay"
        const val DATA_LOG = "data_log"
        const val SOUND_URI = "sound_uri"
        /**
         * The stored key is camel case, unlike the others. Renaming it would orphan values already
         * saved.
         */
        const val FREE_REACHED = "freeReached"
    }

    var useCustomDuration by PreferencesDelegate(preferences, USE_CUSTOM_DURATION, false)
    var customDuration by PreferencesDelegate(preferences, CUSTOM_DURATION, 1L)
    var soundInterval by PreferencesDelegate(preferences, SOUND_INTERVAL, Constants.INTERVAL_HOUR)
    /**
     * The L suffix makes delay a Long; without it the property would be an Int.
     */
    var delay by PreferencesDelegate(preferences, DELAY, 2400000L)
    var soundUri by PreferencesDelegate(preferences, SOUND_URI, null as String?)
    var isWorking by PreferencesDelegate(preferences, IS_WORKING, false)
    var dataLog by PreferencesDelegate(preferences, DATA_LOG, null as String?)
    var freeReached by PreferencesDelegate(preferences, FREE_REACHED, false)
    var tipShowed by PreferencesDelegate(preferences, TIP_SHOWED, false)

}
