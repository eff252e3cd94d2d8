/*
 * A numeric lock screen that runs one of four flows, chosen by the EXTRA_STATE intent extra:
 * turning the lock off, setting a new code, changing the code, or unlocking into MainActivity.
 * onCreate reads the stored code from a PasswordStore backed by default SharedPreferences, then
 * installs a PasswordView ActionListener whose onCompleteInput compares each finished entry and
 * updates the store. Multi-step flows keep their progress in local variables captured by that
 * listener. After either animation, onEndJudgeAnimation resets the view, and setNumbersListeners
 * feeds the on-screen keypad into the same view. The locale is applied in attachBaseContext and
 * the night mode by checkTheme.
 */
package com.lornebex.lucidlynew.ui.password

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.keijumt.passwordview.ActionListener
import com.keijumt.passwordview.PasswordView
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.PasswordStore
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.ui.MainActivity
import com.lornebex.lucidlynew.utils.Constants
import com.lornebex.lucidlynew.utils.ContextUtils
import java.util.Locale

class PasswordActivity : AppCompatActivity() {

    /**
     * Snapshot of the stored code, taken once in onCreate; the flows compare input against this
     * value, so a write to the store during the activity does not change it.
     */
    var currentPassword: String? = null
    /**
     * Assigned in onCreate before any listener can run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var passwordStore: PasswordStore
    /**
     * Null when the intent has no EXTRA_STATE, which sends onCreate into the unlock branch.
     */
    private var state: String? = null

    /**
     * Runs before onCreate, so the language is read through a SettingsStore built on newBase; the
     * !! throws if no language is stored.
     */
    override fun attachBaseContext(newBase: Context) {
        val lang = SettingsStore(newBase).language!!
        val locale = Locale(lang)
        super.attachBaseContext(ContextUtils.updateLocale(newBase, locale))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password)

        // Called after setContentView; applyDayNight inside it reapplies the chosen mode to this
        // activity.
        checkTheme()

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        passwordStore = PasswordStore(prefs)

        // Selects the flow in the when below; any unmatched value, including null, behaves as the
        // unlock screen.
        state = intent.getStringExtra(Constants.EXTRA_STATE)
        currentPassword = passwordStore.passwordString

        // No password is stored: turn protection off and go straight to the main screen
        if (currentPassword == null) {
            // The redirect happens only while the flag is still on; with the flag already off,
            // setup continues into the state branch below.
            if (passwordStore.usePassword) {
                passwordStore.usePassword = false
                passwordStore.passwordString = null
                val myIntent = Intent(this@PasswordActivity, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, so Back
                // does not return to this screen.
                myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(myIntent)
                finish()
            }
        }

        when (state) {
            Constants.OFF -> {
                findViewById<PasswordView>(R.id.password_view).setListener(object : ActionListener {

                    override fun onCompleteInput(inputText: String) {
                        // A null currentPassword never equals the non-null inputText, so with no
                        // stored code every entry here gets the incorrect animation.
                        if (currentPassword == inputText) {
                            findViewById<PasswordView>(R.id.password_view).correctAnimation()
                            passwordStore.passwordString = null
                            passwordStore.usePassword = false
                            findViewById<TextView>(R.id.info_text).text = getString(R.string.password_turned_off)
                            // The 500 ms delay lets the correct animation and the new info text
                            // show before the activity closes.
                            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                                override fun run() {
                                    finish()
                                }
                            }, 500)
                        } else {
                            findViewById<PasswordView>(R.id.password_view).incorrectAnimation()
                        }
                    }

                    // Clears the entered digits after either animation, so the next attempt starts
                    // empty.
                    override fun onEndJudgeAnimation() {
                        findViewById<PasswordView>(R.id.password_view).reset()
                    }
                })

                setNumbersListeners()

            }

            Constants.SET -> {

                // Captured by the listener and kept across onCompleteInput calls; an empty string
                // means the first entry has not been taken yet.
                var firstPass = ""

                findViewById<PasswordView>(R.id.password_view).setListener(object : ActionListener {

                    override fun onCompleteInput(inputText: String) {

                        // Example: entering 1234 stores it and asks for confirmation; 1234 again
                        // saves it, while 5678 plays the incorrect animation and leaves firstPass
                        // as 1234, so only the confirmation step is repeated.
                        if (firstPass.isEmpty()) {
                            firstPass = inputText
                            findViewById<PasswordView>(R.id.password_view).correctAnimation()
                            findViewById<TextView>(R.id.info_text).text = getString(R.string.confirm_your_password)
                        } else {
                            if (firstPass == inputText) {
                                findViewById<PasswordView>(R.id.password_view).correctAnimation()
                                // The code and the usePassword flag are written together, so the
                                // lock becomes active only after a matching confirmation.
                                passwordStore.passwordString = inputText
                                passwordStore.usePassword = true
                                findViewById<TextView>(R.id.info_text).text = getString(R.string.saved)
                                Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                                    override fun run() {
                                        finish()
                                    }
                                }, 500)
                            } else {
                                findViewById<PasswordView>(R.id.password_view).incorrectAnimation()
                            }
                        }
                    }

                    override fun onEndJudgeAnimation() {
                        findViewById<PasswordView>(R.id.password_view).reset()
                    }
                })

                setNumbersListeners()
            }

            Constants.CHANGE -> {

                // The current code comes first, then the new one twice, as when setting it.
                var currentChecked = false
                var firstPass = ""

                findViewById<PasswordView>(R.id.password_view).setListener(object : ActionListener {
                    override fun onCompleteInput(inputText: String) {
                        // Example with stored code 1111: entering 2222 first falls to the last
                        // branch and is rejected; 1111 sets currentChecked; 3333 becomes
                        // firstPass; 3333 again saves it. Once currentChecked is true, this first
                        // test can never match again.
                        if (!currentChecked && currentPassword == inputText) {
                            currentChecked = true
                            findViewById<PasswordView>(R.id.password_view).correctAnimation()
                            findViewById<TextView>(R.id.info_text).text = getString(R.string.set_password)
                        } else if (currentChecked && firstPass.isEmpty()) {
                            firstPass = inputText
                            findViewById<PasswordView>(R.id.password_view).correctAnimation()
                            findViewById<TextView>(R.id.info_text).text = getString(R.string.confirm_your_password)
                        } else if (currentChecked && firstPass == inputText) {
                            findViewById<PasswordView>(R.id.password_view).correctAnimation()
                            // Only the code is replaced; usePassword keeps its current value.
                            passwordStore.passwordString = inputText
                            findViewById<TextView>(R.id.info_text).text = getString(R.string.password_changed)
                            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                                override fun run() {
                                    finish()
                                }
                            }, 500)
                        } else {
                            findViewById<PasswordView>(R.id.password_view).incorrectAnimation()
                        }
                    }

                    override fun onEndJudgeAnimation() {
                        findViewById<PasswordView>(R.id.password_view).reset()
                    }
                })

                setNumbersListeners()


            }

            else -> {
                findViewById<PasswordView>(R.id.password_view).setListener(object : ActionListener {

                    override fun onCompleteInput(inputText: String) {
                        if (currentPassword == inputText) {
                            findViewById<PasswordView>(R.id.password_view).correctAnimation()
                            // After the delay MainActivity is started with NEW_TASK and
                            // CLEAR_TASK, which clear the existing task, so this activity does not
                            // call finish itself.
                            Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
                                override fun run() {
                                    val myIntent = Intent(this@PasswordActivity, MainActivity::class.java)
                                    myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(myIntent)
                                }
                            }, 500)

                        } else {
                            findViewById<PasswordView>(R.id.password_view).incorrectAnimation()
                        }
                    }

                    override fun onEndJudgeAnimation() {
                        findViewById<PasswordView>(R.id.password_view).reset()
                    }
                })

                setNumbersListeners()

            }
        }

    }

    /**
     * Maps darkMode 0, 1 and 2 to light, dark and follow-system; any other value leaves the
     * current default night mode untouched.
     */
    private fun checkTheme() {
        val settingsStore = SettingsStore(this)
        when (settingsStore.darkMode) {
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

    /**
     * Called in every branch once the listener is set; each digit key appends its own displayed
     * text, so the label in the layout decides which character is entered.
     */
    private fun setNumbersListeners() {
        findViewById<TextView>(R.id.text_0).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_1).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_2).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_3).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_4).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_5).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_6).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_7).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_8).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )

        }
        findViewById<TextView>(R.id.text_9).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).appendInputText(
                (it as TextView).text.toString()

            )
        }

        // The delete key is an ImageView with no text, so it calls removeInputText on the view
        // instead of appending anything.
        findViewById<ImageView>(R.id.text_d).setOnClickListener {
            findViewById<PasswordView>(R.id.password_view).removeInputText()
        }
    }
}
