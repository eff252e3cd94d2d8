/*
 * Holds app-wide settings in the context's default SharedPreferences, one key per property. Each
 * property keeps its value in a backing field. Another instance, or other code writing the same
 * keys, is not seen until a new SettingsStore is created. Writes use apply, so the file update is
 * asynchronous, while the field already holds the new value.
 */
package com.lornebex.lucidlynew.preferences

import android.content.Context
import androidx.preference.PreferenceManager
import java.util.Locale

// Values are read once on creation; setters keep the new value and persist it.
class SettingsStore(context: Context) {

    /**
     * The default file is shared by anything else using PreferenceManager's default preferences,
     * so these keys must not collide with keys stored there by other code.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    var darkMode: Int = preferences.getInt(DARK_STATUS, 0)
        set(value){
            field = value
            preferences.edit().putInt(DARK_STATUS, value).apply()
        }

    var defaultSoundChannel: Boolean = preferences.getBoolean(USE_DEFAULT_SOUND_CHANNEL, true)
        set(value){
            field = value
            preferences.edit().putBoolean(USE_DEFAULT_SOUND_CHANNEL, value).apply()
        }

    var dialogShowed: Boolean = preferences.getBoolean(DIALOG_SHOWED, false)
        set(value){
            field = value
            preferences.edit().putBoolean(DIALOG_SHOWED, value).apply()
        }

    /**
     * If null is assigned, putString(null) removes the key, so the next instance reads "standard"
     * again.
     */
    var textSize: String? = preferences.getString(TEXT_SIZE, "standard")
        set(value){
            field = value
            preferences.edit().putString(TEXT_SIZE, value).apply()
        }

    /**
     * The fallback is the device's language code at the time of creation, for example "en". Until
     * a value is set, a new instance follows any locale change.
     */
    var language: String? = preferences.getString(LANGUAGE, Locale.getDefault().language)
        set(value){
            field = value
            preferences.edit().putString(LANGUAGE, value).apply()
        }

    var otherShowed: Boolean = preferences.getBoolean(OTHER_APP_SHOWED, false)
        set(value){
            field = value
            preferences.edit().putBoolean(OTHER_APP_SHOWED, value).apply()
        }

    /**
     * This defaults to true, while otherShowed defaults to false.
     */
    var showMyApp: Boolean = preferences.getBoolean(SHOW_MY_APP, true)
        set(value){
            field = value
            preferences.edit().putBoolean(SHOW_MY_APP, value).apply()
        }

    companion object{
        private const val DIALOG_SHOWED = "DIALOG_SHOWED"
        private const val USE_DEFAULT_SOUND_CHANNEL = "USE_DEFAULT_SOUND_CHANNEL"
        private const val DARK_STATUS = "DARK_STATUS"
        private const val TEXT_SIZE = "TEXT_SIZE"
        private const val LANGUAGE = "LANGUAGE"
        private const val OTHER_APP_SHOWED = "OTHER_APP_SHOWED"
        private const val SHOW_MY_APP = "SHOW_MY_APP"
    }

}
