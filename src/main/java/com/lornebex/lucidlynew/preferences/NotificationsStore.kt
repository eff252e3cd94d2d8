/*
 * Exposes the notification settings as typed properties backed by one SharedPreferences: tip flag,
 * reality-check options, silent period and persistent notification. Each property is bound through
 * PreferencesDelegate to a key constant and a default, and the default's type sets the property's
 * type. The public keys let other code reference the same entries.
 */
package com.lornebex.lucidlynew.preferences

import android.content.SharedPreferences

class NotificationsStore(preferences: SharedPreferences) {

    companion object {

        const val TIP_SHOWED = "tip_showed"
        const val USE_REALITY_CHECK = "use_reality_check"
        const val REALITY_CHECK_INTERVAL = "reality_check_interval"
        private const val REALITY_CHECK_SOUND = "reality_check_sound"
        const val USE_REALITY_CHECK_VIBRATION = "use_reality_check_vibration"
        const val USE_SILENT_PERIOD = "use_silent_period"
        const val SILENT_START = "silent_start"
        const val SILENT_END = "silent_end"
        const val USE_PERSISTENT = "use_persistent_notification"


    }

    var tipShowed by PreferencesDelegate(preferences, TIP_SHOWED, false)

    var useRealityCheck by PreferencesDelegate(preferences, USE_REALITY_CHECK, false)
    var realityCheckInterval by PreferencesDelegate(preferences, REALITY_CHECK_INTERVAL, 0L)
    /**
     * Casting null to String? makes the value a nullable String, so "no sound chosen" stays null
     * instead of needing a sentinel.
     */
    var realityCheckSoundUri by PreferencesDelegate(preferences, REALITY_CHECK_SOUND, null as String?)
    var useRealityCheckVibration by PreferencesDelegate(
        preferences,
        USE_REALITY_CHECK_VIBRATION,
        false
    )

    var useSilentPeriod by PreferencesDelegate(preferences, USE_SILENT_PERIOD, false)
    /**
     * Times are stored as text. The silentEnd default "8:00" has a one-digit hour, so any parser
     * must accept that form.
     */
    var silentStart by PreferencesDelegate(preferences, SILENT_START, "23:00")
    var silentEnd by PreferencesDelegate(preferences, SILENT_END, "8:00")

    var usePersistentNotification by PreferencesDelegate(
        preferences,
        USE_PERSISTENT,
        false
    )

}
