/*
 * Shows and edits the app's settings: language, theme, sound channel and dream text size. These
 * live in a SettingsStore that onCreate creates before any view exists. onViewCreated fills each
 * label from the stored values, then wires four rows to handlers that write a new value to the
 * store and update the matching label. Theme and language handlers also act on the host activity,
 * which they cast to MainActivity, so the fragment must be hosted there. All label helpers call
 * requireView, so they work only while the fragment's view exists.
 */
package com.lornebex.lucidlynew.ui.settings

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.ui.MainActivity
import java.util.Locale

class SettingsFragment : Fragment() {

    /**
     * Created in onCreate; every other method reads or writes it, so none of them may run before
     * onCreate.
     */
    private lateinit var settingsStore: SettingsStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsStore = SettingsStore(requireContext())

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Labels are filled before listeners are set, so each row opens showing its saved value.
        // The size and theme helpers leave a label untouched when the stored value matches none of
        // their cases.
        setChannelText()
        setThemeText()
        setTextSize()

        // The language row shows the raw stored code, such as "de" for German, not a translated
        // name.
        requireView().findViewById<TextView>(R.id.language_text).text =
            settingsStore.language

        requireView().findViewById<RelativeLayout>(R.id.change_theme).setOnClickListener {
            chooseThemeDialog()
        }

        requireView().findViewById<RelativeLayout>(R.id.channel_type).setOnClickListener {
            changeChannel()
        }

        requireView().findViewById<RelativeLayout>(R.id.dream_text_size).setOnClickListener {
            changeTextSize()
        }

        requireView().findViewById<RelativeLayout>(R.id.change_language).setOnClickListener {
            chooseLanguageDialog()
        }
    }

    private fun chooseLanguageDialog() {

        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setTitle(getString(R.string.change_lang))

        // These codes serve as the dialog's item labels and as the values written to the store.
        // Their order fixes which index each choice maps to.
        val langArr = arrayOf(Locale.US.language, "ru", Locale.GERMAN.language, "es")

        // Stays 0 (English) when the stored code matches none of the four, so the dialog then
        // preselects English.
        var checkedItem = 0
        when (settingsStore.language) {
            langArr[0] -> checkedItem = 0  //default is English
            langArr[1] -> checkedItem = 1  //Russian
            langArr[2] -> checkedItem = 2  //German
            langArr[3] -> checkedItem = 3  //Spanish
        }

        // Each choice saves its code first. Choices 1 to 3 also recreate the current activity.
        // Every choice, including 0, then goes on to start a fresh MainActivity below.
        dialogBuilder.setSingleChoiceItems(langArr, checkedItem) { dialog, which ->
            when (which) {
                0 -> {
                    settingsStore.language = Locale.US.language
                    requireView().findViewById<TextView>(R.id.language_text).text =
                        Locale.US.language
                    dialog.dismiss()
                }
                1 -> {
                    settingsStore.language = "ru"
                    (requireActivity() as MainActivity).recreate()
                    requireView().findViewById<TextView>(R.id.language_text).text = "ru"
                    dialog.dismiss()
                }
                2 -> {
                    settingsStore.language = Locale.GERMAN.language
                    (requireActivity() as MainActivity).recreate()
                    requireView().findViewById<TextView>(R.id.language_text).text =
                        Locale.GERMAN.language
                    dialog.dismiss()
                }
                3 -> {
                    settingsStore.language = "es"
                    (requireActivity() as MainActivity).recreate()
                    requireView().findViewById<TextView>(R.id.language_text).text = "es"
                    dialog.dismiss()
                }
            }
            // CLEAR_TASK together with NEW_TASK clears the existing task and starts MainActivity
            // as its only activity, so the app's screens are rebuilt from the start.
            val refresh = Intent(context, MainActivity::class.java)
            refresh.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            requireContext().startActivity(refresh)
        }

        val dialog: AlertDialog = dialogBuilder.create()
        dialog.show()
    }

    /**
     * Advances the size one step per tap in the cycle standard, medium, large, standard. For
     * example, a stored "large" becomes "standard" and its label is set. Any other stored value
     * leaves both the label and the store unchanged.
     */
    private fun changeTextSize() {
        when (settingsStore.textSize) {
            "standard" -> {
                requireView().findViewById<TextView>(R.id.text_size).text =
                        getString(R.string.medium)
                settingsStore.textSize = "medium"
            }

            "large" -> {
                requireView().findViewById<TextView>(R.id.text_size).text =
                        getString(R.string.standard)
                settingsStore.textSize = "standard"
            }

            "medium" ->  {
                requireView().findViewById<TextView>(R.id.text_size).text = getString(R.string.large)
                settingsStore.textSize = "large"
            }
        }
    }

    /**
     * Maps the stored size key to its label without changing the store. The keys must match those
     * that changeTextSize writes.
     */
    private fun setTextSize() {
        when (settingsStore.textSize) {
            "standard" -> {
                requireView().findViewById<TextView>(R.id.text_size).text =
                    getString(R.string.standard)
            }

            "large" -> {
                requireView().findViewById<TextView>(R.id.text_size).text =
                    getString(R.string.large)
            }

            "medium" ->  {
                requireView().findViewById<TextView>(R.id.text_size).text = getString(R.string.medium)
            }
        }
    }

    private fun setThemeText() {
        // darkMode holds 0, 1 or 2 for light, dark and follow-system. The same numbers index the
        // theme dialog's list.
        when (settingsStore.darkMode) {
            0 -> requireView().findViewById<TextView>(R.id.theme_text).text = getString(R.string.light)
            1 -> requireView().findViewById<TextView>(R.id.theme_text).text = getString(R.string.dark)
            2 -> requireView().findViewById<TextView>(R.id.theme_text).text = getString(R.string.system_default)
        }
    }

    private fun changeChannel() {

        // There are only two states, so each tap flips the stored flag and the label between the
        // default and media channel.
        settingsStore.defaultSoundChannel = !settingsStore.defaultSoundChannel
        setChannelText()

    }

    private fun setChannelText() {

        if (settingsStore.defaultSoundChannel){
            requireView().findViewById<TextView>(R.id.channel_text).text = getString(R.string.default_channel)
        } else {
            requireView().findViewById<TextView>(R.id.channel_text).text = getString(R.string.media_channel)
        }
    }

    private fun chooseThemeDialog() {

        val dialogBuilder = AlertDialog.Builder(requireContext())
        dialogBuilder.setTitle(getString(R.string.choose_theme))

        // The order must match the darkMode numbers, because the stored value is used directly as
        // the preselected index. For example, a stored 2 preselects the system default.
        val themes = arrayOf(getString(R.string.light), getString(R.string.dark), getString(R.string.system_default))
        val checkedItem = settingsStore.darkMode

        dialogBuilder.setSingleChoiceItems(themes, checkedItem) { dialog, which ->
            when (which) {
                0 -> {
                    // The global night mode is set first, then applyDayNight on the activity's
                    // delegate applies it to the current activity. The choice is stored afterwards
                    // so that setThemeText and this dialog reflect it next time.
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    (requireActivity() as MainActivity).delegate.applyDayNight()
                    settingsStore.darkMode = 0
                    requireView().findViewById<TextView>(R.id.theme_text).text =
                            getString(R.string.light)
                    dialog.dismiss()
                }
                1 -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    (requireActivity() as MainActivity).delegate.applyDayNight()
                    settingsStore.darkMode = 1
                    requireView().findViewById<TextView>(R.id.theme_text).text = getString(R.string.dark)
                    dialog.dismiss()
                }
                2 -> {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    (requireActivity() as MainActivity).delegate.applyDayNight()
                    settingsStore.darkMode = 2
                    requireView().findViewById<TextView>(R.id.theme_text).text = getString(R.string.system_default)
                    dialog.dismiss()
                }
            }
        }

        val dialog: AlertDialog = dialogBuilder.create()
        dialog.show()
    }
}
