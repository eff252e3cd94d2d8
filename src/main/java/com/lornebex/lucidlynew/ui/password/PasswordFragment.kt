/*
 * Shows the password settings row and sends set, change and turn-off requests to PasswordActivity.
 * onCreate builds a PasswordStore over the default shared preferences. onViewCreated draws the row
 * through setView and registers a listener on those same preferences, so a change to the
 * use-password flag or the stored password redraws it. onDestroyView removes that listener.
 * setView first updates the label and the visibility of the off row, then sets click handlers that
 * start PasswordActivity with a state extra and, for change or off, the stored password.
 */
package com.lornebex.lucidlynew.ui.password

import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.PasswordStore
import com.lornebex.lucidlynew.utils.Constants

class PasswordFragment : Fragment() {

    /**
     * Built in onCreate, so it is ready before any view callback or click handler reads it.
     */
    private lateinit var passwordStore: PasswordStore
    private lateinit var listener: OnSharedPreferenceChangeListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        passwordStore = PasswordStore(
            PreferenceManager.getDefaultSharedPreferences(
                requireActivity().applicationContext
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setView()

        // Held in a field so that the same instance can be unregistered in onDestroyView.
        // SharedPreferences keeps only a weak reference to registered listeners, so this field
        // also keeps the listener alive.
        listener = object : OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
                // Only these two keys change what setView shows, so changes to any other
                // preference are ignored.
                if (key == PasswordStore.USE_PASSWORD || key == PasswordStore.PASSWORD_STRING) setView()
            }
        }
        PreferenceManager.getDefaultSharedPreferences(
            requireActivity().applicationContext
        ).registerOnSharedPreferenceChangeListener(listener)
    }

    override fun onDestroyView() {
        // The listener redraws this view, so it goes with it.
        PreferenceManager.getDefaultSharedPreferences(
            requireActivity().applicationContext
        ).unregisterOnSharedPreferenceChangeListener(listener)
        super.onDestroyView()
    }

    private fun setView() {
        setVisibility()

        // The click handlers are set only when change_password is in the layout. In that case
        // off_password is looked up without a null check, so both ids must be in the layout
        // together.
        if (this.view!!.findViewById<RelativeLayout>(R.id.change_password) != null) {
            // setOnClickListener replaces any earlier handler, so calling setView again after a
            // preference change does not stack handlers.
            this.view!!.findViewById<RelativeLayout>(R.id.change_password).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The flow is chosen by whether a password string is stored, not by the
                    // usePassword flag that setVisibility reads. A stored password with the flag
                    // off still opens the change flow.
                    if (passwordStore.passwordString != null) changePassword()
                    else setPassword()
                }
            })
            this.view!!.findViewById<RelativeLayout>(R.id.off_password).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    offPassword()
                }
            })
        }
    }

    private fun setVisibility() {
        if (this.view!!.findViewById<TextView>(R.id.change_pass_tv) != null && this.view!!.findViewById<RelativeLayout>(
                R.id.off_password
            ) != null
        ) {
            // For example, with usePassword true the label reads change_password and the off row
            // is shown. With it false the label reads set_password and the row is removed from the
            // layout.
            if (passwordStore.usePassword) {
                this.view!!.findViewById<TextView>(R.id.change_pass_tv).text = getString(R.string.change_password)
                this.view!!.findViewById<RelativeLayout>(R.id.off_password).visibility = View.VISIBLE
            } else {
                this.view!!.findViewById<TextView>(R.id.change_pass_tv).text = getString(R.string.set_password)
                this.view!!.findViewById<RelativeLayout>(R.id.off_password).visibility = View.GONE
            }
        }
    }

    private fun setPassword() {
        val passActivity = Intent(requireActivity(), PasswordActivity::class.java)
        // The set flow passes only the state, because there is no existing password to send.
        passActivity.putExtra(Constants.EXTRA_STATE, Constants.SET)
        startActivity(passActivity)
    }

    private fun changePassword() {
        val passActivity = Intent(requireActivity(), PasswordActivity::class.java)
        // The change and off flows pass the stored password with the state. passwordString may be
        // null when offPassword runs.
        passActivity.putExtra(Constants.EXTRA_PASSWORD, passwordStore.passwordString)
        passActivity.putExtra(Constants.EXTRA_STATE, Constants.CHANGE)
        startActivity(passActivity)
    }

    private fun offPassword() {
        val passActivity = Intent(requireActivity(), PasswordActivity::class.java)
        passActivity.putExtra(Constants.EXTRA_PASSWORD, passwordStore.passwordString)
        passActivity.putExtra(Constants.EXTRA_STATE, Constants.OFF)
        startActivity(passActivity)
    }
}
