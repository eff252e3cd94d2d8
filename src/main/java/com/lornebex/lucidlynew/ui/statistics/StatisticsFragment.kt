/*
 * Shows statistics for the user's dreams: a lucid versus non-lucid ring chart with counts, the
 * three most frequent factors overall and among lucid dreams, a sleep duration line chart, a mood
 * progress bar and chips for the five most used tags. The view model is built in onCreateView,
 * onViewCreated asks it for the last seven days, and onActivityCreated attaches observers to its
 * dream and tag LiveData. Every dream emission refreshes the cached lucid and non-lucid lists and
 * rebuilds all charts, or shows placeholders when the list is empty. The chartDays field is read
 * only while charts are built, so a period change appears on the next dream emission. Tag
 * filtering and period changes are limited to pro users, and other users are sent to
 * GetProActivity instead.
 */
package com.lornebex.lucidlynew.ui.statistics

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.model.GradientColor
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag
import com.lornebex.lucidlynew.ui.MainActivity
import com.lornebex.lucidlynew.ui.adapters.FactorProgressAdapter
import com.lornebex.lucidlynew.ui.pro.GetProActivity
import com.lornebex.lucidlynew.utils.Constants
import com.lornebex.lucidlynew.utils.Sorter
import kotlinx.android.synthetic.main.fragment_statistics.view.*
import kotlinx.coroutines.launch
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.LinkedList

/**
 * The [Fragment] of statistics screen.
 */
class StatisticsFragment : Fragment(), View.OnClickListener {

    /**
     * Scoped to this fragment through ViewModelProvider(this, ...), so it survives configuration
     * changes together with the fragment.
     */
    private lateinit var viewModel: StatisticsViewModel
    /**
     * Reassigned by both factor recycler setups, so after setUpCharts it holds the lucid factors
     * adapter.
     */
    private lateinit var progressAdapter : FactorProgressAdapter
    /**
     * Assigned only inside allDreamsObserver; a chart method that ran before the first emission
     * would throw UninitializedPropertyAccessException.
     */
    private lateinit var allDreamsList: List<Dream>
    private lateinit var lucidDreamsList : List<Dream>
    /**
     * A dream whose lucid flag is null counts here, so the lucid and non-lucid lists together
     * always cover allDreamsList.
     */
    private lateinit var nonLucidDreamsList : List<Dream>
    /**
     * Both observers are created in setSubscribers before loadDreams registers them, because an
     * uninitialised lateinit observer would throw.
     */
    private lateinit var allDreamsObserver : Observer<List<Dream>>
    private lateinit var allTagsObserver : Observer<List<Tag>>
    private lateinit var  allTagsList: List<Tag>
    /**
     * Stays null until a pro user taps a tag chip; it is then passed to every later setAllDreams
     * call, so a period change keeps the tag filter.
     */
    private var selectedTag: String? = null
    /**
     * Holds 7, 30 or 12. The value 12 stands for the year period, because setPeriod maps 365 to
     * 12. It selects both the x-axis labels and the date pattern used to bucket durations.
     */
    private var chartDays: Int = 7

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val application = requireActivity().application

        val viewModelFactory = StatisticsViewModelFactory(application)

        // A factory is needed because the view model takes the Application as an argument.
        viewModel = ViewModelProvider(this, viewModelFactory).get(StatisticsViewModel::class.java)

        return inflater.inflate(R.layout.fragment_statistics, container, false)
    }

    /**
     * Runs after onViewCreated, so the period request at the start is already made when the
     * observers attach, and LiveData then delivers its latest value.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setSubscribers()
    }

    private fun setSubscribers() {
        // Each emission replaces all three cached lists before any chart reads them.
        allDreamsObserver = Observer {
            allDreamsList = it

            nonLucidDreamsList = allDreamsList.filter { dream ->
                dream.lucid == false || dream.lucid == null
            }
            lucidDreamsList = allDreamsList.filter { dream ->
                dream.lucid == true
            }

            // setUpCharts makes the views visible again, which undoes the hiding done by the empty
            // branch on an earlier emission.
            if (allDreamsList.isNotEmpty()) {
                setUpCharts()

            } else {
                requireView().no_factors_data.visibility = View.VISIBLE
                requireView().no_lucid_factors_data.visibility = View.VISIBLE
                requireView().no_duration_data.visibility = View.VISIBLE

                requireView().duration_chart.visibility = View.GONE
                requireView().all_factors_recycler.visibility = View.GONE
                requireView().lucid_factors_recycler.visibility = View.GONE
                requireView().lucidChart.visibility = View.GONE
                requireView().all_dreams_count.visibility = View.GONE
                requireView().lucid_dreams_count.visibility = View.GONE
                requireView().not_lucid_dreams_count.visibility = View.GONE

            }
        }
        // The chip group is rebuilt from scratch on every tag emission, so chips never pile up
        // across updates.
        allTagsObserver = Observer {

            // Remove all tag chips before updating the chipgroup
            requireView().tags_chipGroup.removeAllViews()

            if (it.isNullOrEmpty()) {
                requireView().no_tags_data.visibility = View.VISIBLE
            } else {
                requireView().no_tags_data.visibility = View.GONE
            }

            // For titles [a, b, a, c, a, b] the counts are a=3, b=2, c=1. Because
            // sortedByDescending is stable, tied titles keep the order in which they first
            // appeared.
            allTagsList = it
            // Create a list of only 5 most added tag titles and create chips for them
            val list : List<Pair<String?, Int>> = allTagsList.groupingBy { it.title }
                .eachCount()
                .toList()
                .sortedByDescending { (_, value) -> value }
                .take(5)
            // A null title is counted and can take one of the five slots, but it produces no chip.
            list.forEach { pair  ->
                pair.first?.let { addChip(it) }
            }

        }
        loadDreams()
    }

    /**
     * The observers are bound to viewLifecycleOwner, so they are removed when the view is
     * destroyed and re-added when the view is recreated.
     */
    private fun loadDreams() {
        lifecycleScope.launch {
            viewModel.allDreams.observe(viewLifecycleOwner, allDreamsObserver)
            viewModel.allTags.observe(viewLifecycleOwner, allTagsObserver)
        }
    }

    /**
     * The period is reset to a week every time the view is created, while selectedTag keeps its
     * value for as long as this fragment instance exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.setAllDreams(7, selectedTag)
        chartDays = 7
        requireView().week_chip.isChecked = true

        // All three period chips share onClick, which tells them apart by view id.
        requireView().week_chip.setOnClickListener(this)
        requireView().month_chip.setOnClickListener(this)
        requireView().year_chip.setOnClickListener(this)
    }

    /**
     * Lists the three most frequent factors among all dreams. Every dream's factors are flattened
     * into one list, and each factor is counted by scanning that list. For dreams with factors [x,
     * y] and [x], the list is [x, y, x], which gives x=2 and y=1.
     */
    private fun setAllFactorsRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().all_factors_recycler.setHasFixedSize(true)
        val allFactors = LinkedList<String>()
        // Compute frequency of all factors
        var factorsMap: MutableMap <String, Int> = mutableMapOf()
        // mutableMapOf returns a LinkedHashMap, which keeps the insertion order from the Sorter
        // result and makes the cast at the adapter call succeed.
        var sortedMap: MutableMap <String, Int> = mutableMapOf()
        for (dream in allDreamsList) {
            dream.factors?.let { allFactors.addAll(it) }
        }

        // A factor that appears in several dreams is written to the map more than once, always
        // with the same count, so the repeats are harmless.
        for (dream in allDreamsList) {
            if (dream.factors != null) {
                dream.factors?.forEach {
                    val occurred = Collections.frequency(allFactors, it)
                    if (occurred > 0) {
                        factorsMap[it] = occurred
                    }
                }
            }
        }

        // Sort the map with values
        val sortedFactors: List<Map.Entry<String, Int>> = Sorter().entriesSortedByValues(factorsMap)

        // Shorten the list to first 3 items
        for (entry in sortedFactors) {
            // The loop runs over every entry, but the map stops growing at three distinct keys.
            // This keeps the first three entries in the order the Sorter returns them.
            if (sortedMap.size < 3) {
                sortedMap[entry.key] = entry.value
            }
        }

        // The placeholder appears when no dream in the list has any factors.
        if (sortedMap.isEmpty()) requireView().no_factors_data.visibility = View.VISIBLE
        else requireView().no_factors_data.visibility = View.GONE

        // The adapter receives the total number of dreams along with the top factors.
        progressAdapter =
            FactorProgressAdapter(sortedMap as LinkedHashMap<String, Int>, allDreamsList.size, true, requireActivity().applicationContext)
        requireView().all_factors_recycler.layoutManager = layoutManager
        requireView().all_factors_recycler.adapter = progressAdapter
    }

    /**
     * Follows the same counting and top-three steps as setAllFactorsRecyclerView, but only over
     * lucidDreamsList. When there are no lucid dreams the map stays empty and the lucid
     * placeholder is shown.
     */
    private fun setLucidFactorsRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().lucid_factors_recycler.setHasFixedSize(true)

        val lucidFactors = LinkedList<String>()
        // Compute frequency of all lucid factors
        var lucidFactorsMap: MutableMap <String, Int> = mutableMapOf()
        var sortedLucidMap: MutableMap <String, Int> = mutableMapOf()
        for (dream in lucidDreamsList) {
            dream.factors?.let { lucidFactors.addAll(it) }
        }
        for (dream in lucidDreamsList) {
            if (dream.factors != null) {
                dream.factors?.forEach {
                    val occurred = Collections.frequency(lucidFactors, it)
                    if (occurred > 0) {
                        lucidFactorsMap[it] = occurred
                    }
                }
            }
        }

        // Sort the map with values
        val sortedLucidFactors: List<Map.Entry<String, Int>> = Sorter().entriesSortedByValues(lucidFactorsMap)

        // Shorten the list to first 3 items
        for (entry in sortedLucidFactors) {
            if (sortedLucidMap.size < 3) {
                sortedLucidMap[entry.key] = entry.value
            }
        }

        if (sortedLucidMap.isEmpty()) requireView().no_lucid_factors_data.visibility = View.VISIBLE
        else requireView().no_lucid_factors_data.visibility = View.GONE

        progressAdapter =
            FactorProgressAdapter(sortedLucidMap as LinkedHashMap<String, Int>, lucidDreamsList.size, true, requireActivity().applicationContext)
        requireView().lucid_factors_recycler.layoutManager = layoutManager
        requireView().lucid_factors_recycler.adapter = progressAdapter
    }

    /**
     * Add a chip with tag title
     */
    private fun addChip(text: String) {
        // The chip style comes from the sheet_chip_tag XML, and the text and background colours
        // are then set in code.
        val chip = Chip(requireContext())
        val chipDrawable = ChipDrawable.createFromResource(requireContext(), R.xml.sheet_chip_tag)
        chip.setChipDrawable(chipDrawable)
        chip.text = text
        chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTransparentGrey))
        chip.chipBackgroundColor = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorChipBackground))
        // The chip text is read when the chip is tapped. A pro user gets the action bar title
        // changed to "Statistics: <tag>", the tag is stored for later period changes, and the view
        // model is asked to filter by it.
        chip.setOnClickListener {
            if ((requireActivity() as MainActivity).isPro) {
                (activity as AppCompatActivity?)!!.supportActionBar!!.title = getString(R.string.title_statistics) + ": " + chip.text
                this.selectedTag = chip.text.toString()
                viewModel.searchByTag(chip.text.toString())
            } else {
                startActivity(Intent(requireActivity(), GetProActivity::class.java))
            }
        }
        requireView().tags_chipGroup.addView(chip)
    }

    /**
     * Each setup step reads the cached lists that allDreamsObserver has just assigned.
     */
    private fun setUpCharts() {
        requireView().duration_chart.visibility = View.VISIBLE
        requireView().all_factors_recycler.visibility = View.VISIBLE
        requireView().lucid_factors_recycler.visibility = View.VISIBLE
        requireView().lucidChart.visibility = View.VISIBLE
        requireView().all_dreams_count.visibility = View.VISIBLE
        requireView().lucid_dreams_count.visibility =View.VISIBLE
        requireView().not_lucid_dreams_count.visibility = View.VISIBLE

        setUpLucidChart()
        setAllFactorsRecyclerView()
        setLucidFactorsRecyclerView()
        setDurationChart()
        setMoodProgress()
    }

    private fun setUpLucidChart() {
        // Slices are shown as percentages, and a hole radius of 80 turns the pie into a thin ring.
        requireView().lucidChart.setUsePercentValues(true)
        requireView().lucidChart.setExtraOffsets(1f, 0f, -10f, 1f)
        requireView().lucidChart.dragDecelerationFrictionCoef = 0.95f
        requireView().lucidChart.setDrawHoleEnabled(true)
        requireView().lucidChart.holeColor = Color.TRANSPARENT
        requireView().lucidChart.holeRadius = 80f
        requireView().lucidChart.setDrawCenterText(false);
        requireView().lucidChart.setDrawEntryLabels(false)
        requireView().lucidChart.rotationAngle = 0f
        requireView().lucidChart.isRotationEnabled = true
        requireView().lucidChart.isHighlightPerTapEnabled = true
        requireView().lucidChart.description.isEnabled = false
        requireView().lucidChart.setNoDataText("No data")
        requireView().lucidChart.legend.isEnabled = false

        var entries: ArrayList<PieEntry> = arrayListOf()
        // input data and fit data into pie chart entry
        entries.add(PieEntry(lucidDreamsList.size.toFloat(), getString(R.string.lucid) + ": " + lucidDreamsList.size))
        entries.add(PieEntry(nonLucidDreamsList.size.toFloat(), getString(R.string.not_lucid) + ": " + nonLucidDreamsList.size))

        var dataSet = PieDataSet(entries, "")
        // setup
        dataSet.setDrawValues(true)
        dataSet.setDrawIcons(false)
        dataSet.colors = mutableListOf(context?.let{ ContextCompat.getColor(it, R.color.colorAccent) }, context?.let { ContextCompat.getColor(it, R.color.colorBlue) })

        val data = PieData(dataSet)

        requireView().lucidChart.data = data
        // PieData.setDrawValues applies to every data set it holds, so this hides slice values
        // even though the data set enabled them.
        data.setDrawValues(false)

        requireView().all_dreams_count.text = allDreamsList.size.toString()
        requireView().lucid_dreams_count.text = lucidDreamsList.size.toString()
        requireView().not_lucid_dreams_count.text = nonLucidDreamsList.size.toString()

        // undo all highlights
        requireView().lucidChart.highlightValues(null)
        requireView().lucidChart.invalidate()
    }

    /**
     * Builds the duration line chart. The y values are sleep durations in milliseconds, and the x
     * labels depend on chartDays.
     */
    private fun setDurationChart() {
        requireView().duration_chart.description.isEnabled = false
        requireView().duration_chart.setDrawGridBackground(false)
        requireView().duration_chart.setDrawMarkers(false)
        requireView().duration_chart.setPinchZoom(false)
        requireView().duration_chart.setTouchEnabled(false)
        requireView().duration_chart.setScaleEnabled(false)
        requireView().duration_chart.legend.isEnabled = false
        requireView().duration_chart.setNoDataText("No data")

        val xAxis: XAxis = requireView().duration_chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)
        xAxis.isGranularityEnabled = true
        // The x-axis asks for one label per bucket: 7 for days, 30 for days of the month and 12
        // for months.
        xAxis.labelCount = this.chartDays
        xAxis.textColor = ContextCompat.getColor(requireContext(), R.color.colorTransparentGrey)
        // The size is reset to 12 on every call, and the 30-day case then lowers it to 10.
        xAxis.textSize = 12f

        requireView().duration_chart.axisLeft.setDrawGridLines(true)
        requireView().duration_chart.axisLeft.gridColor = ContextCompat.getColor(requireContext(), R.color.colorTransparentGrey)
        requireView().duration_chart.axisLeft.setDrawAxisLine(false)
        requireView().duration_chart.axisRight.isEnabled = false
        requireView().duration_chart.axisLeft.textColor = ContextCompat.getColor(requireContext(), R.color.colorTransparentGrey)
        requireView().duration_chart.axisLeft.textSize = 13f
        requireView().duration_chart.axisLeft.granularity = 1f
        requireView().duration_chart.axisLeft.isGranularityEnabled = true
        // Converts milliseconds to HH:MM. For example, 27,000,000 ms is 27,000 s, which gives 7
        // hours and (27000 - 25200) / 60 = 30 minutes, so the label is "07:30". If formatting
        // throws, the raw float is shown.
        requireView().duration_chart.axisLeft.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                var formattedString = ""
                try {
                    val elapsedTime = value.toLong().div(1000).toInt()
                    val hours = elapsedTime / 3600
                    val minutes = (elapsedTime - (hours * 3600)) / 60
                    formattedString = String.format("%02d", hours) + ":" + String.format("%02d", minutes)
                } catch (e: Exception) {
                    formattedString = value.toString()
                }
                return formattedString
            }
        }

        when (chartDays) {

            // Week entries use x = 0 to 6 and are labelled from the days_of_week array. Any x
            // outside that range gets an empty label.
            7 -> {
                xAxis.labelRotationAngle = 0f
                val list = resources.getStringArray(R.array.days_of_week)
                xAxis.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        return if (value.toInt() > -1 && value.toInt() < 7) {
                            list[value.toInt()]
                        } else ""
                    }
                }
            }

            // Month entries use x = day number and keep the default numeric labels, rotated
            // vertically and in smaller text so that thirty labels fit.
            30 -> {
                xAxis.valueFormatter = null
                xAxis.labelRotationAngle = -90f
                xAxis.textSize = 10f
            }

            // Year entries use x = month index 0 to 11, which is the same index setDurationData
            // uses with shortMonths.
            12 -> {
                val monthsShortNames = DateFormatSymbols.getInstance().shortMonths
                xAxis.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        return if (value.toInt() > -1 && value.toInt() < 12) {
                            monthsShortNames[value.toInt()]
                        } else ""
                    }
                }
            }
        }
        // Placeholder handling uses the finished duration map, so a period with no buckets hides
        // the chart.
        val durationList = getSleepDurationList()

        if (durationList.isEmpty()) {
            requireView().duration_chart.visibility = View.GONE
            requireView().no_duration_data.visibility = View.VISIBLE
        } else {
            requireView().duration_chart.data = setDurationData(durationList)
            requireView().duration_chart.animateY(1000)
            requireView().no_duration_data.visibility = View.GONE
        }
    }

    /**
     * Adds up the time between sleepAtTime and wakeUpTime in milliseconds for each label, where
     * the label comes from the sleep time. Two Monday dreams of 7 h and 6 h become "Mon" = 13 h in
     * ms. SimpleDateFormat and DateFormatSymbols both use the default locale, so the labels
     * produced here match the names used for zero-filling.
     */
    private fun getSleepDurationList(): MutableMap<String?, Long?> {
        val durationList = mutableMapOf<String?, Long?>()

        // Get duration for each day
        allDreamsList.forEach { dream ->
            val simpleDateFormat: SimpleDateFormat = when (chartDays) {
                7 -> {
                    SimpleDateFormat("EEE")
                }
                12 -> {
                    SimpleDateFormat("MMM")
                }
                30 -> {
                    SimpleDateFormat("d")
                } else -> SimpleDateFormat("EEE")
            }
            val dayOfWeek = simpleDateFormat.format(Date(dream.sleepAtTime))
            // The !! is reached only after the null check, so an existing bucket is just
            // increased.
            if (durationList[dayOfWeek] != null) {
                val currentValue : Long? = durationList.getValue(dayOfWeek)
                durationList[dayOfWeek] = currentValue!!.plus((dream.wakeUpTime - dream.sleepAtTime))
            } else {
                durationList[dayOfWeek] = dream.wakeUpTime - dream.sleepAtTime
            }
        }

        // Add zero entries for every missing label of the period so the chart shows all of them
        when (chartDays) {

            12 -> {
                // Retrieve all the month names
                val monthsShortNames = DateFormatSymbols.getInstance().shortMonths
                // shortMonths holds 13 names and the last one is empty, so that empty name is
                // skipped to avoid an empty key.
                monthsShortNames.forEach { item ->
                    if (!durationList.keys.contains(item) && item != "") {
                        durationList[item] = 0
                    }
                }
            }

            30 -> {
                // Add zero entries for missing days of the month
                for (i in 1..30) {
                    // Keys are stored as strings to match the "d" format, so "7" and 7 never
                    // collide.
                    if (!durationList.keys.contains(i.toString())) {
                        durationList[i.toString()] = 0
                    }
                }
            }

            7 -> {
                // Retrieve all the days of week short names
                val daysShortNames = DateFormatSymbols.getInstance().shortWeekdays
                // shortWeekdays has an empty slot at index 0 and Sunday to Saturday at indexes 1
                // to 7. Skipping "" leaves exactly the seven day names.
                daysShortNames.forEach { item ->
                    if (!durationList.keys.contains(item) && item != "") {
                        // The zero-filling lets setDurationData read every expected key with !!
                        // without a null crash.
                        durationList[item] = 0
                    }
                }
            }
        }

        return durationList
    }

    /**
     * Turns the bucket map into chart entries, with an x position for every bucket that
     * getSleepDurationList filled.
     */
    private fun setDurationData(list: MutableMap<String?, Long?>): LineData {
        val values = ArrayList<Entry>()

        when (chartDays) {

            7 -> {
                // Set days of week even if they are empty to get the evenly spaced chart
                val daysShortNames = DateFormatSymbols.getInstance().shortWeekdays
                // The week starts on Monday: x = 0 reads shortWeekdays[2], which is Monday in
                // Calendar numbering, and Sunday (index 1) is placed last at x = 6.
                values.add(Entry(0f, list[daysShortNames[2]]!!.toFloat()))
                values.add(Entry(1f, list[daysShortNames[3]]!!.toFloat()))
                values.add(Entry(2f, list[daysShortNames[4]]!!.toFloat()))
                values.add(Entry(3f, list[daysShortNames[5]]!!.toFloat()))
                values.add(Entry(4f, list[daysShortNames[6]]!!.toFloat()))
                values.add(Entry(5f, list[daysShortNames[7]]!!.toFloat()))
                values.add(Entry(6f, list[daysShortNames[1]]!!.toFloat()))
            }

            30 -> {
                // Day d becomes x = d. BarEntry is a subclass of Entry, so it can be placed in a
                // line data set.
                for (i in 1..30) {
                    if (list[i.toString()] != null) {
                        values.add(BarEntry(i.toFloat(), list[i.toString()]!!.toFloat()))
                    }
                }
            }

            12 -> {
                // Retrieve all the month names
                val monthsShortNames = DateFormatSymbols.getInstance().shortMonths
                // The entry x is the month index, which the axis formatter maps back through the
                // same shortMonths array. Its empty 13th name has no entry.
                monthsShortNames.forEachIndexed { index, item ->
                    if (item != "") values.add(BarEntry(index.toFloat(), list[item]!!.toFloat()))
                }
            }
        }

        val set = LineDataSet(values, "")
        // Points and value labels are hidden, and the area under the line is filled with the
        // chart_gradient drawable.
        set.setDrawValues(false)
        set.setDrawCircles(false)
        val accentColor = ContextCompat.getColor(requireContext(), R.color.colorAccent)
        val chipBackgroundColor = ContextCompat.getColor(requireContext(), R.color.colorChipBackground)
        set.gradientColors = mutableListOf(GradientColor(chipBackgroundColor, accentColor))
        set.fillAlpha = 255
        set.color = ContextCompat.getColor(requireContext(), R.color.colorAccent)
        set.setDrawFilled(true)
        set.fillDrawable = ContextCompat.getDrawable(requireContext(), R.drawable.chart_gradient)

        // create a data object with the data sets
        return LineData(set, set)
    }

    /**
     * Sets the mood bar to the average points over dreams with a sad, neutral or happy mood, using
     * integer division. For 2 sad dreams and 1 happy dream the value is (2 × SAD_POINTS +
     * HAPPY_POINTS) / 3, rounded toward zero. Dreams with any other mood are left out of the
     * total.
     */
    private fun setMoodProgress() {
        // Count items in each bucket according to mood
        val sadMood : List<Dream> = allDreamsList.filter { it.mood == Constants.MOOD_SAD}
        val sadMoodCount = sadMood.size
        val neutralMood : List<Dream> = allDreamsList.filter { it.mood == Constants.MOOD_NEUTRAL}
        val neutralMoodCount = neutralMood.size
        val happyMood : List<Dream> = allDreamsList.filter { it.mood == Constants.MOOD_HAPPY}
        val happyMoodCount = happyMood.size

        val totalCount = sadMoodCount + neutralMoodCount + happyMoodCount

        // With no rated dreams, the bar keeps its previous progress instead of dividing by zero.
        if (totalCount != 0) {
            requireView().mood_progress.progress =
                (Constants.SAD_POINTS * sadMoodCount + Constants.NEUTRAL_POINTS * neutralMoodCount + Constants.HAPPY_POINTS * happyMoodCount) / totalCount
        }
    }

    // Handle clicks on the period chips
    override fun onClick(view: View?) {
        // The year chip sends 365 days, and setPeriod converts that to the 12-month layout.
        when(view!!.id) {
            R.id.week_chip -> setPeriod(7)
            R.id.month_chip -> setPeriod(30)
            R.id.year_chip -> setPeriod(365)
        }
    }

    /**
     * Only pro users can change the period. The view model is asked for the given number of days,
     * and chartDays is set to 12 for 365, otherwise to the day count. For other users chartDays
     * stays unchanged and GetProActivity opens instead.
     */
    private fun setPeriod(days : Int) {
        if ((requireActivity() as MainActivity).isPro) {
            viewModel.setAllDreams(days, selectedTag)
            chartDays = if (days == 365) 12 else days
        } else {
            startActivity(Intent(requireActivity(), GetProActivity::class.java))
        }
    }

}
