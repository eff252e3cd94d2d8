/*
 * Lets the user mark a dream's factors and a single mood with chips, holding the choices in the
 * public fields factors and mood. In onCreate the fragment registers itself as the host
 * DreamActivity's dreamInfoFrag and copies the activity's dream into those fields. onViewCreated
 * then paints the saved choices, sets stroke widths and wires the click listeners. A chip's stroke
 * colour is its selection state: grey means unselected and accent means selected. Each click flips
 * that state, updates the matching field and sets the activity's changed flag.
 */
package com.lornebex.lucidlynew.ui.dream.info

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.Context
import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.chip.Chip
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.ui.dream.DreamActivity
import com.lornebex.lucidlynew.utils.Constants
import kotlinx.android.synthetic.main.dream_info_fragment.view.*

class DreamInfoFragment : Fragment() {

    // Stays null when the activity has no dream.
    private var dream: Dream? = null
    // Holds one of the Constants.MOOD_* values, or null when no mood chip is selected.
    var mood: String? = null
    // Holds factor keys "nightmare", "false", "paralysis" and "flying"; it is empty unless
    // onCreate copies in a saved dream's factors.
    var factors: MutableSet<String>? = mutableSetOf()

    companion object {
        fun newInstance() = DreamInfoFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (requireActivity() as DreamActivity).dreamInfoFrag = this
        // The cast throws ClassCastException under any other activity. When the activity has no
        // dream, factors stays empty and mood stays null.
        if ((requireActivity() as DreamActivity).dream != null) {
            dream = (requireActivity() as DreamActivity).dream
            // orEmpty turns null factors into an empty set, and toMutableSet builds a new set, so
            // chip toggles never edit the dream's own collection.
            factors = dream?.factors.orEmpty().toMutableSet()
            mood = dream?.mood
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dream_info_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This must run before the listeners are set, because the listeners read each chip's
        // stroke colour as its state.
        setData()
        setChipStrokeWidth()

        requireView().chip_nightmare.setOnClickListener {
            chipClick(requireView().chip_nightmare)
        }
        requireView().chip_false.setOnClickListener {
            chipClick(requireView().chip_false)
        }
        requireView().chip_paralysis.setOnClickListener {
            chipClick(requireView().chip_paralysis)
        }
        requireView().chip_flying.setOnClickListener {
            chipClick(requireView().chip_flying)
        }

        requireView().chip_sad.setOnClickListener {
            moodChipClick(requireView().chip_sad)
        }
        requireView().chip_neutral.setOnClickListener {
            moodChipClick(requireView().chip_neutral)
        }
        requireView().chip_happy.setOnClickListener {
            moodChipClick(requireView().chip_happy)
        }

    }

    // Only turns chips green; strings other than the four known keys match no branch and are
    // ignored.
    private fun setData() {
        factors?.forEach { factor ->
            when (factor) {
                "nightmare" -> requireView().chip_nightmare.setGreen(requireContext())
                "false" -> requireView().chip_false.setGreen(requireContext())
                "paralysis" -> requireView().chip_paralysis.setGreen(requireContext())
                "flying" -> requireView().chip_flying.setGreen(requireContext())
            }
        }

        // A null or unknown mood selects no chip.
        when (mood) {
            Constants.MOOD_SAD -> requireView().chip_sad.setGreen(requireContext())
            Constants.MOOD_NEUTRAL -> requireView().chip_neutral.setGreen(requireContext())
            Constants.MOOD_HAPPY -> requireView().chip_happy.setGreen(requireContext())
        }
    }

    // A grey stroke marks an unselected chip, so a click on it selects the chip.
    private fun chipClick(chip: Chip) {
        // Example: if factors holds "flying" and chip_flying has an accent stroke, a tap takes the
        // else branch, removes "flying" and greys the chip.
        if (chip.chipStrokeColor == ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorTransparentGrey))) {
            when (chip.id) {
                R.id.chip_nightmare -> factors?.add("nightmare")
                R.id.chip_false -> factors?.add("false")
                R.id.chip_paralysis -> factors?.add("paralysis")
                R.id.chip_flying -> factors?.add("flying")
            }
            chip.setGreen(requireContext())
        } else {
            when (chip.id) {
                R.id.chip_nightmare -> factors?.remove("nightmare")
                R.id.chip_false -> factors?.remove("false")
                R.id.chip_paralysis -> factors?.remove("paralysis")
                R.id.chip_flying -> factors?.remove("flying")
            }
            chip.setGrey(requireContext())
        }
        (requireActivity() as DreamActivity).changed = true
    }

    // Only one mood can be selected: selecting one greys out the other two.
    private fun moodChipClick(chip: Chip) {
        // Example: with sad selected, a tap on happy turns happy green, sets mood to MOOD_HAPPY
        // and greys sad and neutral.
        if (chip.chipStrokeColor == ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorTransparentGrey))) {
            chip.setGreen(requireContext())
            when (chip.id) {
                R.id.chip_sad -> {
                    mood = Constants.MOOD_SAD
                    requireView().chip_neutral.setGrey(requireContext())
                    requireView().chip_happy.setGrey(requireContext())
                }
                R.id.chip_neutral -> {
                    mood = Constants.MOOD_NEUTRAL
                    requireView().chip_sad.setGrey(requireContext())
                    requireView().chip_happy.setGrey(requireContext())
                }
                R.id.chip_happy -> {
                    mood = Constants.MOOD_HAPPY
                    requireView().chip_sad.setGrey(requireContext())
                    requireView().chip_neutral.setGrey(requireContext())
                }
            }
        } else {
            // Tapping the selected mood again leaves no mood chosen.
            mood = null
            chip.setGrey(requireContext())
        }
        (requireActivity() as DreamActivity).changed = true
    }

    // Gives all seven chips the same stroke width, in pixels, so that the stroke colour that shows
    // selection is visible.
    private fun setChipStrokeWidth() {
        requireView().chip_nightmare.chipStrokeWidth = 0.85f
        requireView().chip_false.chipStrokeWidth = 0.85f
        requireView().chip_paralysis.chipStrokeWidth = 0.85f
        requireView().chip_flying.chipStrokeWidth = 0.85f

        requireView().chip_sad.chipStrokeWidth = 0.85f
        requireView().chip_neutral.chipStrokeWidth = 0.85f
        requireView().chip_happy.chipStrokeWidth = 0.85f
    }

}

/**
 * Sets white text and a grey stroke and icon; chipClick and moodChipClick read the grey stroke as
 * unselected.
 */
internal fun Chip.setGrey(context: Context) {
    setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
    chipStrokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorTransparentGrey))
    chipIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorTransparentGrey))
}

/**
 * Sets the accent colour on the text, stroke and icon; the click handlers treat any stroke that is
 * not grey as selected.
 */
internal fun Chip.setGreen(context: Context) {
    setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
    chipStrokeColor = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
    chipIconTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorAccent))
}
