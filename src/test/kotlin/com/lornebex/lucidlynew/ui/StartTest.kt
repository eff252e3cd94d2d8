/*
 * Checks SplashActivity. It applies the night mode stored as DARK_STATUS when created. After three
 * seconds of main-looper time it either starts MainActivity and finishes, or starts
 * PasswordActivity with the stored code if a password is set. The default night mode is static
 * state in AppCompatDelegate, so the @After hook calls dayAgain after each test.
 */
package com.lornebex.lucidlynew.ui

import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import com.lornebex.lucidlynew.dayAgain
import com.lornebex.lucidlynew.forgetEarlierActivities
import com.lornebex.lucidlynew.prefs
import com.lornebex.lucidlynew.ui.password.PasswordActivity
import com.lornebex.lucidlynew.ui.splash.SplashActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun lightAgain() = dayAgain()

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    @Test
    fun afterThreeSecondsTheSplashOpensTheDiaryInTheStoredTheme() {
        forgetEarlierActivities()
        // DARK_STATUS 1 must map to MODE_NIGHT_YES, applied while the splash is being set up.
        prefs.edit { putInt("DARK_STATUS", 1) }
        val splash = splash()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // 2900 ms is just short of three seconds, so nothing may have started yet. The next 200 ms
        // cross the mark at 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertEquals(true, splash.isFinishing)
    }

    @Test
    fun withAPasswordTheSplashOpensTheUnlockScreenWithIt() {
        prefs.edit { putBoolean("use_password", true); putString("password_string", "2468") }
        val splash = splash()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(PasswordActivity::class.java.name, next.component!!.className)
        // The unlock screen receives the stored code as the currentPassword extra.
        assertEquals("2468", next.getStringExtra("currentPassword"))
    }
}
