/*
 * Shows a dialog that promotes one of two other apps, chosen at random each time its view is
 * created, and sends taps to that app's store listing. onCreateView inflates the layout and strips
 * the window's background and title. onViewCreated then fills the description, icon and button for
 * the chosen app. When the host MainActivity reports isPro, it also shows a checkbox whose state
 * is written to SettingsStore as showMyApp. The host must be MainActivity, because the cast throws
 * otherwise.
 */
package com.lornebex.lucidlynew.ui.dialog

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButton
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.ui.MainActivity

class AppDialog : DialogFragment() {


    @SuppressLint("UseRequireInsteadOfGet")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment attaches the returned view itself.
        val view = inflater.inflate(R.layout.app_dialog, container, false)

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog!!.requestWindowFeature(STYLE_NO_TITLE)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Randomly choose between two apps
        val randomIndex = (1..2).random()


        when(randomIndex){
            1-> {
                // Each lookup below searches the view tree again; the icon and the button open the
                // same listing.
                requireView().findViewById<TextView>(R.id.app_description).setText(R.string.affirmations_positive_thinking)
                requireView().findViewById<ImageView>(R.id.app_icon).setImageResource(R.drawable.ic_affirmations)
                requireView().findViewById<ImageView>(R.id.app_icon).setOnClickListener {
                    openProject("affirmations")
                }
                requireView().findViewById<MaterialButton>(R.id.btn_3_app).setOnClickListener {
                    openProject("affirmations")
                }
                // For hosts that are not pro, the checkbox is never touched, so it keeps the
                // visibility set in the layout.
                if ((requireActivity() as MainActivity).isPro) {

                    requireView().findViewById<CheckBox>(R.id.not_show).visibility = View.VISIBLE
                    // Checking stores showMyApp = false and also opens the listing. Unchecking
                    // stores true and opens nothing.
                    requireView().findViewById<CheckBox>(R.id.not_show).setOnCheckedChangeListener { buttonView, isChecked ->
                        SettingsStore(requireContext()).showMyApp = !isChecked
                        if (isChecked) {
                            openProject("affirmations")
                        }
                    }

                }

            }

            // Mirrors branch 1 with the water-reminder text, icon and package suffix.
            2 ->{
                requireView().findViewById<TextView>(R.id.app_description).setText(R.string.reminder_water)
                requireView().findViewById<ImageView>(R.id.app_icon).setImageResource(R.drawable.ic_water)
                requireView().findViewById<ImageView>(R.id.app_icon).setOnClickListener {
                    openProject("waterreminder")
                }
                requireView().findViewById<MaterialButton>(R.id.btn_3_app).setOnClickListener {
                    openProject("waterreminder")
                }

                if ((requireActivity() as MainActivity).isPro) {

                    requireView().findViewById<CheckBox>(R.id.not_show).visibility = View.VISIBLE
                    requireView().findViewById<CheckBox>(R.id.not_show).setOnCheckedChangeListener { buttonView, isChecked ->
                        SettingsStore(requireContext()).showMyApp = !isChecked
                        if (isChecked) {
                            openProject("waterreminder")
                        }
                    }

                }
            }
        }

    }

    private fun openProject(appName: String) {
        // appName is the suffix of the package, e.g. "affirmations" gives
        // com.lornebex.affirmations.
        val appPackageName = "com.lornebex.$appName"
        val marketUrl = "https://play.google.com/store/apps/details?id=$appPackageName"
        // ACTION_VIEW on an https URI lets the system choose which app handles the listing.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl))
        startActivity(intent)

    }

}
