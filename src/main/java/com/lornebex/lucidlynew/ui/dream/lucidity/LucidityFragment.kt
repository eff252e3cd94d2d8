/*
 * Holds the lucid/not-lucid choice and the lucidity level for the dream being edited in
 * DreamActivity. In onCreate it registers itself with the host activity and copies lucid and
 * lucidityLevel from the activity's dream, using false and 0 for null fields. Once the view
 * exists, setData puts those values into the sticky switch and seek bar, and only then are the
 * listeners attached. From then on, user changes update the public fields and set the activity's
 * changed flag. setSwitchLucid and setSwitchNotLucid restyle the two labels so the chosen side is
 * white at 16sp and the other grey at 14sp.
 */
package com.lornebex.lucidlynew.ui.dream.lucidity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.ui.dream.DreamActivity
import io.ghyeok.stickyswitch.widget.StickySwitch
import kotlin.jvm.JvmStatic

class LucidityFragment : Fragment() {

    private var dream: Dream? = null

    /**
     * Nullable, but onCreate replaces nulls with false and 0; if the activity has no dream, these
     * initial values stay.
     */
    var lucid: Boolean? = false
    var lucidityLevel: Int? = 0
    /**
     * Set to true only at the end of onViewCreated, after the widgets are filled and the listeners
     * attached; nothing in this class sets it back.
     */
    var created = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity() as DreamActivity).lucidityFragment = this

        if ((requireActivity() as DreamActivity).dream != null) {
            dream = (requireActivity() as DreamActivity).dream
            lucid = dream?.lucid
            lucidityLevel = dream?.lucidityLevel
            // Example: a dream with lucid null and lucidityLevel 3 ends up as false and 3.
            if (lucid == null) lucid = false
            if (lucidityLevel == null) lucidityLevel = 0
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_lucidity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setData runs before the listeners below are attached, so putting the stored values into
        // the switch and seek bar does not mark the activity as changed.
        setData()
        requireView().findViewById<StickySwitch>(R.id.sticky_switch).setLeftIcon(R.drawable.non_lucid_eye)
        requireView().findViewById<StickySwitch>(R.id.sticky_switch).setRightIcon(R.drawable.eye_lucid)

        // The not-lucid label starts large unless setData made the lucid one the large one.
        if (lucid != true) requireView().findViewById<TextView>(R.id.not_lucid_text).textSize = 16F


        requireView().findViewById<StickySwitch>(R.id.sticky_switch).onSelectedChangeListener = object :
            StickySwitch.OnSelectedChangeListener {
            override fun onSelectedChange(direction: StickySwitch.Direction, text: String) {

                // LEFT is the not-lucid side and RIGHT is the lucid side, matching the icons set
                // above and the directions used in setData.
                when (direction) {
                    StickySwitch.Direction.LEFT -> {
                        lucid = false
                        setSwitchNotLucid()
                    }

                    StickySwitch.Direction.RIGHT -> {
                        lucid = true
                        setSwitchLucid()
                    }
                }
                (requireActivity() as DreamActivity).changed = true
            }
        }

        requireView().findViewById<SeekBar>(R.id.lucidity_progress)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Stores the raw progress whether it came from the user or from code, and
                    // flags the activity as changed either way.
                    lucidityLevel = progress
                    (requireActivity() as DreamActivity).changed = true
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                }
            })

        created = true

    }

    private fun setData() {
        if (lucid != null) {
            if (lucid == true) {
                requireView().findViewById<StickySwitch>(R.id.sticky_switch)
                    .setDirection(StickySwitch.Direction.RIGHT, false)
                setSwitchLucid()
            } else {
                requireView().findViewById<StickySwitch>(R.id.sticky_switch)
                    .setDirection(StickySwitch.Direction.LEFT, false)
                setSwitchNotLucid()
            }
        }
        if (lucidityLevel != null) {
            // The !! is needed because a mutable property cannot be smart-cast; the null check
            // above guards it.
            requireView().findViewById<SeekBar>(R.id.lucidity_progress).progress = lucidityLevel!!
        }
    }

    private fun setSwitchLucid() {
        requireView().findViewById<TextView>(R.id.lucid_text).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorWhite
            )
        )
        requireView().findViewById<TextView>(R.id.lucid_text).textSize = 16F
        requireView().findViewById<TextView>(R.id.not_lucid_text).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorTransparentGrey
            )
        )
        requireView().findViewById<TextView>(R.id.not_lucid_text).textSize = 14F
    }

    private fun setSwitchNotLucid() {
        requireView().findViewById<TextView>(R.id.not_lucid_text).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorWhite
            )
        )
        requireView().findViewById<TextView>(R.id.not_lucid_text).textSize = 16F
        requireView().findViewById<TextView>(R.id.lucid_text).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorTransparentGrey
            )
        )
        requireView().findViewById<TextView>(R.id.lucid_text).textSize = 14F
    }

    companion object {
        @JvmStatic
        fun newInstance(): LucidityFragment {
            return LucidityFragment()
        }
    }
}
