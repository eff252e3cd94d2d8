/*
 * Shows the splash layout for a fixed delay, then sends the user on to the next screen. Before the
 * delay starts, it applies the stored night mode and reads whether a password is set, using a
 * PasswordStore on the default shared preferences. It also makes the navigation and status bars
 * see-through. A Handler on the main looper runs the routing after SPLASH_TIME_OUT: to
 * PasswordActivity with the stored password as an extra when a password is used, otherwise to
 * MainActivity. When the application is a MyApp that is not pro, the next screen starts only once
 * MyApp.showAdIfAvailable reports completion.
 */
package com.lornebex.lucidlynew.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.app.MyApp
import com.lornebex.lucidlynew.app.MyApp.OnShowAdCompleteListener
import com.lornebex.lucidlynew.preferences.PasswordStore
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.ui.MainActivity
import com.lornebex.lucidlynew.ui.password.PasswordActivity
import com.lornebex.lucidlynew.utils.Constants

class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Delay in milliseconds (3000 = 3 s) between onCreate and the routing to the next screen.
         */
        private const val SPLASH_TIME_OUT: Long = 3000
    }

    /**
     * Set in onCreate before either delayed task is posted; the tasks read passwordString from it
     * when they run.
     */
    lateinit var passwordStore: PasswordStore
    /**
     * Bound to the main looper, so the delayed tasks run on the UI thread; onDestroy clears all of
     * its messages.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        checkTheme()
        passwordStore = PasswordStore(PreferenceManager.getDefaultSharedPreferences(applicationContext))
        // Read once here, so a change to the setting during the delay is not seen; it decides
        // whether the delayed task ends at PasswordActivity or MainActivity.
        val usePassword = passwordStore.usePassword
        // Passing the same value as both flags and mask turns translucent navigation on without
        // touching the other window flags.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        )
        window.statusBarColor = ContextCompat.getColor(this, R.color.colorTransparent)
        var app: MyApp?
        if (usePassword) {
            // A safe cast, so an application that is not a MyApp yields null and the task falls
            // back to MainActivity without any ad.
            app = application as? MyApp
            handler.postDelayed(
                object : Runnable {
                    override fun run() {
                        // With no MyApp the user goes straight to MainActivity, even in this
                        // branch, so the password screen is not shown.
                        app ?: run {
                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                            finish()
                        }
                        app?.let { app ->
                            if (!app.isPro) {
                                app.showAdIfAvailable(this@SplashActivity,
                                    object : OnShowAdCompleteListener {
                                        override fun onShowAdComplete() {
                                            val returnIntent =
                                                Intent(this@SplashActivity, PasswordActivity::class.java)
                                            // PasswordActivity receives the stored password under
                                            // EXTRA_PASSWORD, read when the ad completes rather
                                            // than when the splash started.
                                            returnIntent.putExtra(Constants.EXTRA_PASSWORD, passwordStore.passwordString)
                                            startActivity(returnIntent)
                                            finish()
                                        }
                                    })
                            } else {
                                // Pro users skip the ad and reach the same PasswordActivity start
                                // directly.
                                val returnIntent = Intent(this@SplashActivity, PasswordActivity::class.java)
                                returnIntent.putExtra(Constants.EXTRA_PASSWORD, passwordStore.passwordString)
                                startActivity(returnIntent)
                                finish()
                            }
                        } ?: throw NullPointerException()
                    }
                }, SPLASH_TIME_OUT
            )
        } else {
            // Same routing as the password branch, but every path ends at MainActivity.
            app = application as? MyApp
            handler.postDelayed(
                object : Runnable {
                    override fun run() {
                        app ?: run {
                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                            finish()
                        }
                        app?.let { app ->
                            if (!app.isPro) {
                                app.showAdIfAvailable(this@SplashActivity,
                                    object : OnShowAdCompleteListener {
                                        override fun onShowAdComplete() {
                                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                                            finish()
                                        }
                                    })
                            } else {
                                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                                finish()
                            }
                        } ?: throw NullPointerException()
                    }
                }, SPLASH_TIME_OUT
            )
        }
    }

    override fun onDestroy() {
        // Leaving during the delay drops the pending start of the next screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Maps the stored darkMode to AppCompat: 0 forces day, 1 forces night and 2 follows the
     * system, while any other value changes nothing. applyDayNight follows each setting so this
     * activity's delegate takes the mode as well.
     */
    private fun checkTheme() {
        when (SettingsStore(this).darkMode) {
            0 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                delegate.applyDayNight()
            }
            1 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                delegate.applyDayNight()
            }
            2 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                delegate.applyDayNight()
            }
        }
    }
}
