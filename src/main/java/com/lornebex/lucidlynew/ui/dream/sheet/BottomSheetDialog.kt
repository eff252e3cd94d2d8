/*
 * Shows a read-only summary of one dream in a bottom sheet, taking the dream from the "dream"
 * fragment argument in onCreate. onViewCreated fills the view in a fixed order: text size from
 * SettingsStore, lucid and favourite icons, an edit button that reopens the dream in
 * DreamActivity, formatted date and times, title and story, one tag chip per tag, factor and mood
 * icons, and finally the recordings list. Every view lookup goes through requireView, so these
 * helpers only work between onViewCreated and onDestroyView, where the recordings adapter is
 * detached.
 */
package com.lornebex.lucidlynew.ui.dream.sheet

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.ui.MainActivity
import com.lornebex.lucidlynew.ui.adapters.RecordingAdapter
import com.lornebex.lucidlynew.ui.dream.DreamActivity
import com.lornebex.lucidlynew.utils.Constants
import java.text.SimpleDateFormat
import java.util.Date

class BottomSheetDialog : BottomSheetDialogFragment() {
    /**
     * Being a set, tags that compare equal show as one chip; onCreate fills it from the dream, and
     * it stays empty if there is no dream argument.
     */
    var tags: MutableSet<Tag> = mutableSetOf()
    private lateinit var dream: Dream
    private lateinit var recordingAdapter: RecordingAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (requireArguments().get("dream") != null) {
            dream = requireArguments().get("dream") as Dream
            // toMutableSet copies into a new set, so this set can change without touching the
            // dream's list; the !! throws if the dream has no tag list.
            tags = dream.tags!!.toMutableSet()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_layout, container, false)
    }


    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //set desired text size
        checkTextSize()


        //set icons of lucid and favourite
        if (dream.lucid != null) {
            // The icons keep the layout's default visibility when a flag is null or false; only
            // true makes them visible.
            if (dream.lucid!!) {
                requireView().findViewById<ImageView>(R.id.lucid_image).visibility = View.VISIBLE
            }
        }
        if (dream.favourite != null) {
            if (dream.favourite!!) {
                requireView().findViewById<ImageView>(R.id.star_image).visibility = View.VISIBLE
            }
        }


        //set the listener for edit icon at the top
        requireView().findViewById<ImageView>(R.id.edit_image).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(requireContext(), DreamActivity::class.java)
                // The host must be MainActivity for this cast; its isPro value and the dream
                // itself go to DreamActivity as extras.
                intent.putExtra("isPro", (requireActivity() as MainActivity).isPro)
                intent.putExtra("dream", dream)
                dismiss()
                startActivity(intent)
            }
        })



        //set the date of dream
        requireView().findViewById<TextView>(R.id.text_date).text = (SimpleDateFormat.getDateInstance().format(Date(dream.date)))


        //set the start time
        requireView().findViewById<TextView>(R.id.start_time).text = (SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(Date(dream.sleepAtTime)))


        //set the ending time
        requireView().findViewById<TextView>(R.id.end_time).text = (SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(Date(dream.wakeUpTime)))


        //set the text for dream story and title
        requireView().findViewById<TextView>(R.id.text_title).text = dream.title
        // Title and story are shown as stored; a null value leaves the TextView empty.
        requireView().findViewById<TextView>(R.id.text_story).text = dream.text


        //add the chips of tags
        for (tag in tags) {
            // Chips are added in the set's iteration order; the !! throws if a tag has no title.
            addChip(tag.title!!)
        }


        //set factors' icons
        if (dream.factors != null) {
            for (factor in dream.factors!!) {
                // Factors must match these exact lowercase strings; any other value is ignored,
                // and its icon stays as the layout defines it.
                when(factor){
                    "flying" -> {requireView().findViewById<ImageView>(R.id.flying_image).visibility = View.VISIBLE}

                    "paralysis" -> {requireView().findViewById<ImageView>(R.id.paralysis_image).visibility = View.VISIBLE}

                    "false" -> {requireView().findViewById<ImageView>(R.id.false_image).visibility = View.VISIBLE}

                    "nightmare" -> {requireView().findViewById<ImageView>(R.id.nightmare_image).visibility = View.VISIBLE}
                }
            }
        }
        if (dream.mood != null) {
            requireView().findViewById<ImageView>(R.id.mood_image).visibility = View.VISIBLE
        }


        // A mood other than the three constants keeps the image's layout drawable, while the null
        // check above has already made it visible.
        when (dream.mood){
            Constants.MOOD_NEUTRAL -> {
                requireView().findViewById<ImageView>(R.id.mood_image).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_neutral))
            }
            Constants.MOOD_SAD -> {
                requireView().findViewById<ImageView>(R.id.mood_image).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_sad))
            }
            Constants.MOOD_HAPPY -> {
                requireView().findViewById<ImageView>(R.id.mood_image).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_happy))
            }

        }


        //init recordings list
        initRecordingRecycler()

    }

    private fun checkTextSize() {
        // Only "medium" (19sp) and "large" (31sp) change the title and story; any other setting
        // keeps the sizes from the layout.
        when(SettingsStore(requireContext()).textSize){
            "medium" -> {setTextSize(19F)}
            "large" -> {setTextSize(31F)}

        }
    }

    private fun setTextSize(size: Float) {
        // COMPLEX_UNIT_SP makes the size scale with the user's font-size setting.
        requireView().findViewById<TextView>(R.id.text_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
        requireView().findViewById<TextView>(R.id.text_story).setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }


    override fun onDestroyView() {
        // Closing the sheet lets the recordings' player and its timer go.
        requireView().findViewById<RecyclerView>(R.id.bottom_sheet_recycler).adapter = null
        super.onDestroyView()
    }

    private fun initRecordingRecycler() {
        if (dream.recordings != null) {
            dream.recordings?.let {
                // The adapter gets the dream's recordings and the context; with no recordings the
                // recycler gets neither an adapter nor a layout manager, and recordingAdapter
                // stays uninitialized.
                recordingAdapter = RecordingAdapter(
                    it, requireContext(), null
                )
                requireView().findViewById<RecyclerView>(R.id.bottom_sheet_recycler)
                    .layoutManager = LinearLayoutManager(requireContext())
                requireView().findViewById<RecyclerView>(R.id.bottom_sheet_recycler)
                    .adapter = recordingAdapter
            }
        }
    }


    private fun addChip(title: String) {
        val chip = Chip(requireContext())

        // The XML chip style is applied first, so every property set after it overrides that style
        // for this chip.
        chip.setChipDrawable(ChipDrawable.createFromResource(requireContext(), R.xml.sheet_chip_tag))

        chip.text = title

        chip.textSize = 12F

        chip.chipEndPadding = 0F

        chip.chipStartPadding = 0F

        chip.textAlignment = View.TEXT_ALIGNMENT_CENTER

        // chipMinHeight and the paddings are raw pixel values, so their on-screen size depends on
        // screen density, while textSize 12F is in sp.
        chip.chipMinHeight = 15F

        chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorChipText))

        chip.chipBackgroundColor =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorChipBackground))

        // Chips are only appended, so calling this twice with one title gives two chips.
        requireView().findViewById<ChipGroup>(R.id.tags_chipGroup).addView(chip)

    }
}
