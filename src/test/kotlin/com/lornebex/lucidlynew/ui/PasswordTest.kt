/*
 * Covers PasswordActivity in the modes chosen by its state extra: null for unlocking, and set,
 * change and off. It also covers the password rows on the settings screen. A code is typed by
 * clicking keypad buttons, and the main looper is then advanced 600 ms so that results are read
 * only after the entry is judged. The code lives in the password_string and use_password
 * preferences. Tests write those directly for setup and read them back to see what the activity
 * saved.
 */
package com.lornebex.lucidlynew.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.edit
import com.google.android.material.navigation.NavigationView
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.app
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.idle
import com.lornebex.lucidlynew.openScreen
import com.lornebex.lucidlynew.prefs
import com.lornebex.lucidlynew.ui.password.PasswordActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Unlocking, and setting, changing or turning off the password. */
@RunWith(RobolectricTestRunner::class)
class PasswordTest {

    /**
     * Index i holds the key for digit i, so a character c maps to keys[c - '0']; '7' gives index
     * 7.
     */
    private val keys = listOf(R.id.text_0, R.id.text_1, R.id.text_2, R.id.text_3, R.id.text_4, R.id.text_5, R.id.text_6, R.id.text_7, R.id.text_8, R.id.text_9)

    private fun storePassword(code: String) = prefs.edit { putBoolean("use_password", true); putString("password_string", code) }

    /**
     * The state string goes in as the state extra; null leaves it unset for the unlock mode.
     */
    private fun screen(state: String?) =
        Robolectric.buildActivity(PasswordActivity::class.java, Intent(app, PasswordActivity::class.java).putExtra("state", state)).setup().get()

    /** Taps the code on the keypad, then lets the judge animation and the screen's delay pass. */
    private fun PasswordActivity.enter(code: String) {
        code.forEach { findViewById<View>(keys[it - '0']).performClick() }
        // The tests rely on 600 ms of looper time covering the animation and the screen's delay.
        // With less, info and the preferences would be read before the entry is judged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    private val PasswordActivity.info get() = findViewById<TextView>(R.id.info_text).text.toString()
    /**
     * A getter, so each read sees writes the activity has just made.
     */
    private val storedPassword get() = prefs.getString("password_string", null)

    @Test
    fun theStoredCodeUnlocksAndAWrongOneStays() {
        storePassword("2468")
        val lock = screen(null)

        lock.enter("1357")
        // A wrong code must start nothing. The right one then opens MainActivity.
        assertNull(shadowOf(lock).nextStartedActivity)

        lock.enter("2468")
        assertEquals(MainActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingTakesTheSameCodeTwice() {
        val set = screen("set")
        set.enter("1234")
        assertEquals(app.getString(R.string.confirm_your_password), set.info)
        // Nothing is stored after the first entry; the code is saved only when the same one comes
        // a second time.
        assertNull(storedPassword)

        set.enter("1234")
        assertEquals("1234", storedPassword)
        assertTrue(prefs.getBoolean("use_password", false))
        assertEquals(app.getString(R.string.saved), set.info)
        assertTrue(set.isFinishing)
    }

    @Test
    fun twoDifferentCodesStoreNothing() {
        val set = screen("set")
        set.enter("1234")
        // The second code does not match the first, so nothing is stored and the activity keeps
        // running.
        set.enter("4321")

        assertNull(storedPassword)
        assertFalse(set.isFinishing)
    }

    @Test
    fun changeTakesTheCurrentCodeThenTheNewOneTwice() {
        storePassword("1234")
        val change = screen("change")
        // 9876 is not the stored 1234, so the activity stays on enter_password and asks for the
        // current code again.
        change.enter("9876")
        assertEquals(app.getString(R.string.enter_password), change.info)

        change.enter("1234")
        change.enter("9876")
        assertEquals(app.getString(R.string.confirm_your_password), change.info)
        // The mismatched 9875 keeps 1234 stored but stays on the confirmation step. The following
        // 9876 still counts as the matching confirmation.
        change.enter("9875")
        assertEquals("1234", storedPassword)

        change.enter("9876")
        assertEquals("9876", storedPassword)
        assertEquals(app.getString(R.string.password_changed), change.info)
    }

    @Test
    fun offNeedsTheRightCode() {
        storePassword("1234")
        val off = screen("off")
        // 0000 is wrong, so 1234 stays stored; only the right code clears it.
        off.enter("0000")
        assertEquals("1234", storedPassword)

        off.enter("1234")
        assertNull(storedPassword)
        assertFalse(prefs.getBoolean("use_password", true))
        assertEquals(app.getString(R.string.password_turned_off), off.info)
    }

    @Test
    fun theFragmentRowsFollowTheStoredState() {
        freshDatabase()
        val (main, rows) = openScreen(R.id.navigation_password)
        val label = rows.findViewById<TextView>(R.id.change_pass_tv)
        assertEquals(app.getString(R.string.set_password), label.text.toString())
        assertEquals(View.GONE, rows.findViewById<View>(R.id.off_password).visibility)
        rows.findViewById<View>(R.id.change_password).performClick()
        assertEquals("set", shadowOf(main).nextStartedActivity.getStringExtra("state"))

        // Writing the preferences while the screen is open must update the rows at once; the label
        // check right after depends on it.
        storePassword("1234")
        assertEquals(app.getString(R.string.change_password), label.text.toString())
        assertEquals(View.VISIBLE, rows.findViewById<View>(R.id.off_password).visibility)
        rows.findViewById<View>(R.id.change_password).performClick()
        assertEquals("change", shadowOf(main).nextStartedActivity.getStringExtra("state"))
        rows.findViewById<View>(R.id.off_password).performClick()
        assertEquals("off", shadowOf(main).nextStartedActivity.getStringExtra("state"))

        // The test ends by leaving this screen and then clearing both password preferences, so no
        // code is left stored.
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.navigation_settings, 0)
        idle()
        prefs.edit { putBoolean("use_password", false); putString("password_string", null) }
    }
}
