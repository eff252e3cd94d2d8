/*
 * Exposes a password on/off flag and a nullable password string as properties that read from and
 * write to the given SharedPreferences through PreferencesDelegate.
 */
package com.lornebex.lucidlynew.preferences

import android.content.SharedPreferences

class PasswordStore(preferences: SharedPreferences) {

    var usePassword by PreferencesDelegate(preferences, USE_PASSWORD, false)

    var passwordString by PreferencesDelegate<String?>(preferences, PASSWORD_STRING, null)

    companion object {
        const val USE_PASSWORD = "use_password"
        const val PASSWORD_STRING = "password_string"
    }
}
