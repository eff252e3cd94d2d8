/*
 * Backs Kotlin delegated properties with one SharedPreferences key each. A read picks the typed
 * getter from the runtime type of the default and returns the default when the key is absent. A
 * write picks the editor call from the runtime type of the new value.
 */
package com.lornebex.lucidlynew.preferences

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferencesDelegate<TValue>(
    private val preferences: SharedPreferences,
    private val name: String,
    private val defValue: TValue
) : ReadWriteProperty<Any?, TValue> {

    override fun getValue(thisRef: Any?, property: KProperty<*>): TValue = with(preferences) {
        // A null default matches the String? branch, so the key is read as a string, and a
        // stored-null result falls back to the default.
        return when (defValue) {
            is Boolean -> getBoolean(name, defValue)
            is Int -> getInt(name, defValue)
            is Float -> getFloat(name, defValue)
            is Long -> getLong(name, defValue)
            is String? -> getString(name, defValue) ?: this@PreferencesDelegate.defValue
            is String -> getString(name, defValue) ?: this@PreferencesDelegate.defValue
            else -> this@PreferencesDelegate.defValue
        } as TValue
    }

    /**
     * A null value matches only the String? branch, and putString with null removes the key. A
     * value of any unlisted type matches no branch, so apply commits an empty edit.
     */
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: TValue) {
        val editor = preferences.edit()
        when (value) {
            is Boolean -> editor.putBoolean(name, value)
            is Int -> editor.putInt(name, value)
            is Float -> editor.putFloat(name, value)
            is Long -> editor.putLong(name, value)
            is String -> editor.putString(name, value)
            is String? -> editor.putString(name, value)
        }
        editor.apply()
    }

    class NotFoundRealizationException(defValue: Any?) : Exception("not found realization for $defValue")
}
