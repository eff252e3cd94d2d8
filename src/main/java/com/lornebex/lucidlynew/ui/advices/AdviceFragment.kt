/*
 * Shows advice drawn from the user's dreams over a chosen period of 7, 30 or 365 days, and only to
 * pro users; anyone else is popped off the back stack and sent to GetProActivity. onViewCreated
 * selects the week and wires the three period chips, then onActivityCreated registers two
 * observers on the view model's LiveData. The dreams observer rebuilds the tag chips, the tag
 * sentence and the per-topic advice texts. The lucidity observer adds a level line to the same
 * lucidity_advice text that the dreams observer fills.
 */
package com.lornebex.lucidlynew.ui.advices

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag
import com.lornebex.lucidlynew.ui.MainActivity
import com.lornebex.lucidlynew.ui.pro.GetProActivity
import kotlinx.coroutines.launch

class AdviceFragment : Fragment(),  View.OnClickListener{

    /**
     * Created in onCreateView, which runs before onViewCreated calls setAllDreams on it.
     */
    private lateinit var viewModel: AdviceViewModel
    private lateinit var allDreamsObserver: Observer<List<Dream>>
    private lateinit var lucidityObserver: Observer<Long>
    /**
     * Lucid subset of the latest emitted dream list, replaced on every emission.
     */
    var lucidDreams : List<Dream> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewModel = ViewModelProvider(this, AdviceViewModelFactory(requireActivity().application, requireContext())).get(AdviceViewModel::class.java)
        return inflater.inflate(R.layout.advice_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Non-pro users never reach setSubscribers, so no observer is ever registered for them.
        if(!(requireActivity() as MainActivity).isPro){
            requireActivity().supportFragmentManager.popBackStack()
            startActivity(Intent(requireActivity(), GetProActivity::class.java))
        } else {
            setSubscribers()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The week is the default period, and its chip is checked to match.
        viewModel.setAllDreams(7)
        requireView().findViewById<Chip>(R.id.week_chip).isChecked = true
        requireView().findViewById<Chip>(R.id.week_chip).setOnClickListener(this)
        requireView().findViewById<Chip>(R.id.month_chip).setOnClickListener(this)
        requireView().findViewById<Chip>(R.id.year_chip).setOnClickListener(this)
    }

    /**
     * Builds both observers before loadDreams registers them, because the observer fields are
     * lateinit.
     */
    private fun setSubscribers() {
        allDreamsObserver = Observer {
            // Observers append to this text, so it is cleared first; otherwise each new period (7,
            // 30 or 365 days) would stack onto the old advice. The tag advice and the chips of the
            // previous period go too, also when this one has no lucid dream.
            requireView().findViewById<TextView>(R.id.lucidity_advice).text = ""
            requireView().findViewById<TextView>(R.id.lucid_tags_text).text = ""
            requireView().findViewById<ChipGroup>(R.id.tags_chipGroup).removeAllViews()
            // Comparing with true keeps only dreams whose lucid flag is exactly true.
            lucidDreams = it.filter{it.lucid == true}
            if(lucidDreams.isNotEmpty()){
                val allTags = mutableListOf<Tag>()
                for(lucidDream in lucidDreams){
                    if (lucidDream.tags != null) {
                        allTags.addAll(lucidDream.tags!!)
                    }
                }
                // Counts each tag title across all lucid dreams, e.g. tags A, B, A, C give {A=2,
                // B=1, C=1}; sorting by count and taking five keeps at most the five most
                // frequent, and a stable sort leaves ties in map order.
                val tagsMap = allTags.groupingBy { it.title }.eachCount()
                val sortedTags = tagsMap.toList().sortedByDescending { it.second }.take(5)
                for (sortedTag in sortedTags) {
                    // A null title has its own count but gets no chip and is left out of the
                    // joined list.
                    sortedTag.first?.let { addChip(it) }
                }
                if(!allTags.isNullOrEmpty()){
                    // Fills the third lucidity_level_advices entry with the joined titles, e.g.
                    // "A, B, C" for *tags*.
                    requireView().findViewById<TextView>(R.id.lucid_tags_text).text = requireView().findViewById<TextView>(R.id.lucidity_advice).text.toString() + requireContext().resources.getStringArray(R.array.lucidity_level_advices)[2].replace("*tags*", sortedTags.mapNotNull { it.first }.joinToString())
                }
            }
            // Adds the general lucidity advice for the current period after the text was cleared
            // above.
            requireView().findViewById<TextView>(R.id.lucidity_advice).text = requireView().findViewById<TextView>(R.id.lucidity_advice).text.toString() + viewModel.getLucidityAdvices()
            viewModel.getLucidityLevelAdvices()
            setViews()
        }
        lucidityObserver = Observer {
            // A null or zero level adds no line.
            if (it != null && it > 0) {
                // For a level of 20 the second entry gets "20" for *lucidlevel* and the
                // persistent-notification string for *pers*; at 15 or below the first entry is
                // added on a new line.
                var lucidityAdvices =  requireContext().resources.getStringArray(R.array.lucidity_level_advices)[1].replace("*lucidlevel*", it.toString()).replace("*pers*", requireContext().resources.getString(R.string.persistent_notification))
                lucidityAdvices = "\n$lucidityAdvices"
                if(it <= 15){
                    lucidityAdvices = "$lucidityAdvices\n${requireContext().resources.getStringArray(R.array.lucidity_level_advices)[0]}"
                }
                // The contains check stops the same line being appended twice when the level is
                // emitted again.
                if(!requireView().findViewById<TextView>(R.id.lucidity_advice).text.toString().contains(lucidityAdvices) && lucidityAdvices.isNotEmpty()){
                    requireView().findViewById<TextView>(R.id.lucidity_advice).text = requireView().findViewById<TextView>(R.id.lucidity_advice).text.toString() + lucidityAdvices
                }
            }
        }
        loadDreams()
    }

    /**
     * Styles a tag chip from sheet_chip_tag, then sets its size and colors in code.
     */
    private fun addChip(text: String) {
        val chip = Chip(requireContext())
        chip.setChipDrawable(ChipDrawable.createFromResource(requireContext(),
            R.xml.sheet_chip_tag
        ))
        chip.text = text
        chip.textSize = 12f
        chip.chipEndPadding = 0f
        chip.chipStartPadding = 0f
        chip.textAlignment = View.TEXT_ALIGNMENT_CENTER
        chip.chipMinHeight = 15f
        chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorChipText))
        chip.chipBackgroundColor = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorChipBackground))

        val chipGroup = requireView().findViewById<ChipGroup>(R.id.tags_chipGroup)
        // The chip was just created, so this only guards against adding the same instance; titles
        // are already unique from groupingBy.
        if(chipGroup.indexOfChild(chip) == -1){
            chipGroup.addView(chip)
        }
    }

    private fun loadDreams() {
        lifecycleScope.launch {
            // Bound to viewLifecycleOwner, so the observers stop when the fragment's view is
            // destroyed.
            viewModel.allDreamsData.observe(viewLifecycleOwner, allDreamsObserver)
            viewModel.lucidityLevelData.observe(viewLifecycleOwner, lucidityObserver)
        }
    }

    /**
     * Replaces rather than appends each topic text with the view model's advice for the current
     * period.
     */
    private fun setViews(){
        requireView().findViewById<TextView>(R.id.mood_advice).text = viewModel.getMoodAdvice()
        requireView().findViewById<TextView>(R.id.nightmare_advice).text = viewModel.getNightmareAdvice()
        requireView().findViewById<TextView>(R.id.flying_advice).text = viewModel.getFlyingAdvice()
        requireView().findViewById<TextView>(R.id.sleep_duration_advice).text = viewModel.getTimeAdvices()
        requireView().findViewById<TextView>(R.id.paralysis_advice).text = viewModel.getParalysisAdvices()
        requireView().findViewById<TextView>(R.id.false_awake_advice).text = viewModel.getFalseAwakeAdvices()
    }

    override fun onClick(v: View?) {
        // Each chip reloads dreams for its period, which re-runs allDreamsObserver; any other id
        // does nothing.
        when (v!!.id){
            R.id.month_chip -> viewModel.setAllDreams(30)
            R.id.week_chip -> viewModel.setAllDreams(7)
            R.id.year_chip -> viewModel.setAllDreams(365)
        }
    }
}
