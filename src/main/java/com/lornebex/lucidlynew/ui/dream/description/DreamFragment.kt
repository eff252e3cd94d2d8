/*
 * Edits one dream entry: its date, sleep and wake-up times, tags shown as chips with suggestions,
 * title and text, and a list of microphone recordings. State is shared with DreamActivity.
 * onCreate registers the fragment there, takes the activity's view model and copies the dream's
 * values into fields. Adding a tag, saving a recording and opening a picker each set the
 * activity's changed flag. onViewCreated wires the views, starts observing all tags, fills the
 * date and time fields and builds the recordings list, and onActivityCreated fills title and text
 * afterwards. A recording goes through recordButton, setUpRecorder, startRecording and a handler
 * timer, then stopRecording and saveAudioRecording, with state telling whether a recorder is
 * running.
 */
package com.lornebex.lucidlynew.ui.dream.description

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.DatePicker
import android.widget.TimePicker
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.AudioRecord
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.data.model.Tag
import com.lornebex.lucidlynew.ui.adapters.DeleteClickHandler
import com.lornebex.lucidlynew.ui.adapters.RecordingAdapter
import com.lornebex.lucidlynew.ui.dream.DreamActivity
import com.lornebex.lucidlynew.ui.dream.DreamViewModel
import com.lornebex.lucidlynew.utils.Constants

import java.io.IOException
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

class DreamFragment : Fragment(), DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
    DeleteClickHandler {

    private lateinit var viewModel: DreamViewModel
    /**
     * The dream handed over by DreamActivity, or null for a new entry; after onCreate only
     * setDreamData reads it.
     */
    private var dream: Dream? = null
    /**
     * Tags attached to this dream. Chips are drawn from this set, and closing a chip replaces it
     * with a filtered copy.
     */
    var tags: MutableSet<Tag> = mutableSetOf()
    /**
     * Defaults to now. The date picker changes only its year, month and day, and its hour and
     * minute seed both time pickers.
     */
    var dateAndTime: Calendar = Calendar.getInstance()
    /**
     * Epoch milliseconds; 0 counts as not set, and setDateAndTime then puts in a default.
     */
    var sleepAtTime: Long = 0
    var wakeUpTime: Long = 0
    /**
     * Every known tag, used only for the autocomplete suggestions and replaced on each emission of
     * viewModel.allTags.
     */
    private var tagsList: List<Tag> = mutableListOf()
    private lateinit var allTagsObserver: Observer<List<Tag>>

    // AudioRecord
    private lateinit var recordingAdapter: RecordingAdapter
    /**
     * Filled in onCreate before any view exists, so the !! uses further down can rely on it.
     */
    var audioRecords: MutableList<AudioRecord>? = null

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
    }

    companion object {
        fun newInstance() = DreamFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page restored with a recreated activity comes without createFragment, so it tells the
        // activity itself.
        (requireActivity() as DreamActivity).dreamFrag = this
        viewModel = (requireActivity() as DreamActivity).viewModel
        // A dream from the activity must have tags, date, sleepAtTime and wakeUpTime set, or the
        // !! calls throw.
        if ((requireActivity() as DreamActivity).dream != null) {
            dream = (requireActivity() as DreamActivity).dream
            tags = dream?.tags!!.toMutableSet()
            dateAndTime.setTimeInMillis(dream?.date!!)
            sleepAtTime = dream?.sleepAtTime!!
            wakeUpTime = dream?.wakeUpTime!!
            // This refers to the dream's own recordings list rather than a new one, so recordings
            // added or deleted here change dream.recordings itself.
            audioRecords = if (dream?.recordings != null) dream?.recordings else listOf<AudioRecord>().toMutableList()
        } else {
            audioRecords = listOf<AudioRecord>().toMutableList()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.dream_fragment, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Observing starts here and not in onCreate because it needs viewLifecycleOwner, which
        // exists only once the view has been created.
        setObserver()

        requireView().findViewById<TextInputLayout>(R.id.dream_date).editText?.setOnClickListener {
            openDatePicker()
        }

        requireView().findViewById<TextInputLayout>(R.id.sleepAt_time).editText?.setOnClickListener {
            openTimePicker(false)
        }

        requireView().findViewById<TextInputLayout>(R.id.wakeUp_time).editText?.setOnClickListener {
            openTimePicker(true)
        }

        requireView().findViewById<MaterialButton>(R.id.record_button).setOnClickListener {
            recordButton()
        }

        // Let the focused text field scroll itself instead of the parent
        requireView().findViewById<TextInputLayout>(R.id.dream_text).editText?.setOnTouchListener { v, event ->
            if (requireView().findViewById<TextInputLayout>(R.id.dream_text).editText!!.hasFocus()) {
                // While the field has focus, the scrolling parent may not take the gesture.
                // Returning false lets the EditText handle the touch itself.
                v.parent.requestDisallowInterceptTouchEvent(true)
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_SCROLL -> {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                        return@setOnTouchListener true
                    }
                }
            }
            false
        }

        // Fills the three date and time fields, putting in default sleep and wake-up times when
        // either is still 0.
        setDateAndTime()
        initRecordingRecycler()
    }

    private fun setObserver() {
        // Each emission of the full tag list replaces tagsList and redraws both the chips and the
        // suggestions.
        allTagsObserver = Observer { tags ->
            this@DreamFragment.tagsList = tags.toMutableList()
            setTags()
        }
        loadTags()
    }

    private fun loadTags() {
        // Because it observes with viewLifecycleOwner, the observer is dropped when the view is
        // destroyed, and the next onViewCreated adds a fresh one.
        lifecycleScope.launch {
            viewModel.allTags.observe(viewLifecycleOwner, allTagsObserver)
        }
    }

    private fun setTags() {
        // Every emission draws the chips afresh.
        requireView().findViewById<ChipGroup>(R.id.tags_chipGroup).removeAllViews()
        for (tag in tags) {
            addChip(tag.title!!)
        }
        // Returning true consumes every editor action, not only Done, and only Done turns the
        // typed text into a chip.
        requireView().findViewById<MaterialAutoCompleteTextView>(R.id.tag_view).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                confirmChip()
            }
            true
        }

        // From here on, tags is this local list of titles and no longer the fragment's set.
        val tags: MutableList<String> = mutableListOf<String>()
        for (tag in tagsList) {
            tags.add(tag.title!!)
        }

        val arrayAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_dropdown_item_1line, tags
        )
        val tagView: AutoCompleteTextView = requireView().findViewById<MaterialAutoCompleteTextView>(R.id.tag_view)
        tagView.setAdapter(arrayAdapter)
        // Suggestions appear only after two characters have been typed.
        tagView.setThreshold(2)
        // Picking a suggestion puts its text in the field first, so confirmChip reads the chosen
        // title.
        tagView.onItemClickListener =
            AdapterView.OnItemClickListener { _, _, _, _ -> confirmChip() }
    }

    private fun confirmChip() {
        val tagView = requireView().findViewById<MaterialAutoCompleteTextView>(R.id.tag_view)
        // The text is read for both the chip and the Tag before the field is cleared; clearing
        // first would add an empty title.
        addChip(tagView.text.toString())
        tags.add(
            Tag(
                null,
                tagView.text.toString()
            )
        )
        tagView.text?.clear()
        (requireActivity() as DreamActivity).changed = true
    }

    // AudioRecord Functions
    private lateinit var fileName: String
    private lateinit var output: String
    private var mediaRecorder: MediaRecorder? = null
    private var state = false

    private fun initRecordingRecycler() {
        // Each call builds a fresh adapter over the same audioRecords list, which is how a saved
        // recording comes to show.
        recordingAdapter = RecordingAdapter(audioRecords!!, requireContext(), this)
        requireView().findViewById<RecyclerView>(R.id.recordingsRecycler).apply {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = recordingAdapter
        }
    }

    private fun checkAudioPermission(): Boolean {
        // Recording needs RECORD_AUDIO and WRITE_EXTERNAL_STORAGE. If either is missing, all three
        // are requested and false is returned, so that press only asks, and the user must press
        // again once access is granted.
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val permissions = arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            // Request code 0 is the one onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(requireActivity(), permissions, 0)
            return false
        }
        return true
    }

    private fun setUpRecorder() {
        // The current time in milliseconds makes each recording's file name, and so its path,
        // differ from the last.
        fileName = "lucidly_${System.currentTimeMillis()}"
        output = "${requireContext().getExternalFilesDir(null)?.absolutePath}/$fileName.mp3"
        // MediaRecorder needs this order: audio source, then output format, then encoder, then
        // output file. A recorder left from a failed start lets the microphone go first.
        mediaRecorder?.release()
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(44100)
            setAudioSamplingRate(44100)
            setOutputFile(output)
        }
    }

    private fun startRecording() {
        try {
            // prepare must come before start. If either throws, state stays false: no timer
            // starts, the user is told, and the next press starts a new recorder.
            mediaRecorder?.prepare()
            mediaRecorder?.start()
            // Set only after start returns, so recordButton can tell from it whether recording
            // began.
            state = true
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private fun stopRecording() {
        if (state) {
            // After release the recorder cannot be used again, which is why setUpRecorder builds a
            // new one for every recording. A stop right after the start has no data: stop throws
            // and nothing is saved.
            val recorded = try {
                // recorded tells saveAudioRecording whether the file holds usable audio.
                mediaRecorder?.stop()
                true
            } catch (e: RuntimeException) {
                false
            }
            mediaRecorder?.release()
            state = false
            seconds = 0
            handler.removeCallbacks(timerRunnable)
            requireView().findViewById<MaterialButton>(R.id.record_button).text = "00:00"
            // Saving happens after release, so the recorder has closed the file before its
            // metadata is read.
            if (recorded) saveAudioRecording()
        }
    }

    private fun saveAudioRecording() {
        // METADATA_KEY_DURATION gives the length in milliseconds as a string, or null, which
        // leaves duration null on the record.
        val metadataRetriever = MediaMetadataRetriever()
        metadataRetriever.setDataSource(output)
        val duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        metadataRetriever.release()

        val audioRecord = AudioRecord(
            file_path = output,
            duration = duration?.toLong()
        )
        // Adding to the list also adds to the dream's recordings when audioRecords came from the
        // dream.
        audioRecords!!.add(audioRecord)
        (requireActivity() as DreamActivity).changed = true
        initRecordingRecycler()
    }

    private fun recordButton() {
        // checkAudioPermission runs on every press. A press while recording fails the first test
        // because state is true, so it always ends in stopRecording.
        if (checkAudioPermission() && !state) {
            setUpRecorder()
            startRecording()
            // The timer runs only if prepare and start both succeeded.
            if (state) runTimer()
            else Toast.makeText(requireContext(), R.string.error, Toast.LENGTH_SHORT).show()
        } else if (state) {
            stopRecording()
        }
    }

    override fun deleteClick(audioRecord: AudioRecord) {
        // Removes the record from the fragment's list and tells the adapter to drop its row; the
        // activity's changed flag is not set here.
        audioRecords!!.remove(audioRecord)
        recordingAdapter.deleteItem(audioRecord)
    }

    // Timer
    private var seconds = 0
    /**
     * Created with the fragment on the main thread, so the timer runs there and may touch views.
     */
    val handler = Handler()

    private fun runTimer() {
        handler.post(timerRunnable)
    }

    private val timerRunnable : Runnable = object : Runnable {
        override fun run() {
            try {
                // Minutes wrap at each hour: seconds = 75 shows "01:15", and seconds = 3725 gives
                // 125 after % 3600, shown as "02:05".
                val minutes = seconds % 3600 / 60
                val secs = seconds % 60
                val time = String.format(Locale.getDefault(), "%02d:%02d", minutes, secs)
                requireView().findViewById<MaterialButton>(R.id.record_button).text = time
                // The current count is shown before it is increased, so the button reads 00:00 at
                // the start and goes up by one each Constants.INTERVAL_SECOND while recording. The
                // runnable posts itself again until stopRecording removes it.
                if (state) seconds++
                handler.postDelayed(this, Constants.INTERVAL_SECOND)
            } catch (e: Exception) {
                Toast.makeText(requireContext(), R.string.error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first result is checked, which belongs to RECORD_AUDIO, the first permission
        // requested.
        if (requestCode == 0 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
            setUpRecorder()
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun openDatePicker() {
        // Opens on the current day of dateAndTime. onDateSet receives the choice, and changed is
        // set when the dialog opens even if it is cancelled.
        DatePickerDialog(
            requireContext(),
            this,
            dateAndTime.get(Calendar.YEAR),
            dateAndTime.get(Calendar.MONTH),
            dateAndTime.get(Calendar.DAY_OF_MONTH)
        ).show()
        (requireActivity() as DreamActivity).changed = true
    }

    private fun openTimePicker(wakeTime: Boolean) {
        // The calendar starts at the wake-up time, so both times keep its date, and a sleep time
        // later than the wake-up falls on the day before. Only hour and minute come from the
        // picker.
        var cal: Calendar = Calendar.getInstance()
        cal.timeInMillis = wakeUpTime

        val timeSetListener = TimePickerDialog.OnTimeSetListener { timePicker, hour, minute ->
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            // Example: wake-up 08:00 on the 5th and a sleep time of 23:30 chosen gives 23:30 on
            // the 5th, which is after the wake-up and moves to 23:30 on the 4th. A sleep time of
            // 02:00 stays on the 5th.
            if (!wakeTime && cal.timeInMillis > wakeUpTime) cal.add(Calendar.DAY_OF_YEAR, -1)
            if (wakeTime) {
                requireView().findViewById<TextInputLayout>(R.id.wakeUp_time).editText?.setText(
                    DateUtils.formatDateTime(
                        requireContext(),
                        cal.timeInMillis,
                        DateUtils.FORMAT_SHOW_TIME
                    )
                )
                wakeUpTime = cal.timeInMillis
            } else {
                requireView().findViewById<TextInputLayout>(R.id.sleepAt_time).editText?.setText(
                    DateUtils.formatDateTime(
                        requireContext(),
                        cal.timeInMillis,
                        DateUtils.FORMAT_SHOW_TIME
                    )
                )
                sleepAtTime = cal.timeInMillis
            }
        }

        // Both dialogs open at dateAndTime's hour and minute, not at the stored sleep or wake-up
        // time.
        if (wakeTime) {
            TimePickerDialog(
                requireContext(), timeSetListener,
                dateAndTime.get(Calendar.HOUR_OF_DAY),
                dateAndTime.get(Calendar.MINUTE), true
            ).show()
        } else {
            TimePickerDialog(
                requireContext(), timeSetListener,
                dateAndTime.get(Calendar.HOUR_OF_DAY),
                dateAndTime.get(Calendar.MINUTE), true
            ).show()
        }

        (requireActivity() as DreamActivity).changed = true
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, day: Int) {
        // Only the date moves; sleepAtTime and wakeUpTime keep their own dates, and setDateAndTime
        // just shows them again.
        dateAndTime.set(Calendar.YEAR, year)
        dateAndTime.set(Calendar.MONTH, month)
        dateAndTime.set(Calendar.DAY_OF_MONTH, day)
        setDateAndTime()
    }

    private fun setDateAndTime() {

        requireView().findViewById<TextInputLayout>(R.id.dream_date).editText?.setText(
            DateUtils.formatDateTime(
                requireContext(),
                dateAndTime.timeInMillis, DateUtils.FORMAT_SHOW_DATE
            )
        )

        // A sleep time of 0 defaults to 23:00 on the day before today; called on the 10th, it
        // gives 23:00 on the 9th. Seconds and milliseconds stay those of the moment of the call.
        if (sleepAtTime.toInt() == 0) {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, 23)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - 1)
            sleepAtTime = c.timeInMillis
        }
        requireView().findViewById<TextInputLayout>(R.id.sleepAt_time).editText?.setText(
            DateUtils.formatDateTime(
                requireContext(),
                sleepAtTime, DateUtils.FORMAT_SHOW_TIME
            )
        )

        // A wake-up time of 0 defaults to 08:00 today, so with the sleep default the night runs
        // from 23:00 to 08:00.
        if (wakeUpTime.toInt() == 0) {
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, 8)
            c.set(Calendar.MINUTE, 0)
            wakeUpTime = c.timeInMillis
        }
        requireView().findViewById<TextInputLayout>(R.id.wakeUp_time).editText?.setText(
            DateUtils.formatDateTime(
                requireContext(),
                wakeUpTime, DateUtils.FORMAT_SHOW_TIME
            )
        )
    }

    /**
     * Makes a closable chip styled from R.xml.chip_tag and adds it to the group. This touches only
     * the chip; callers add the Tag to the set themselves.
     */
    private fun addChip(tag: String) {
        val chip = Chip(requireContext())
        var chipDrawable = ChipDrawable.createFromResource(requireContext(), R.xml.chip_tag)
        chip.setChipDrawable(chipDrawable)
        chip.text = tag
        chip.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorTransparentGrey))
        chip.chipBackgroundColor =
            ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorChipBackground))
        chip.setOnCloseIconClickListener {
            requireView().findViewById<ChipGroup>(R.id.tags_chipGroup).removeView(chip)
            // Removes every tag whose title matches the chip, not just one.
            tags = tags.filter { x -> x.title != chip.text.toString() }.toMutableSet()
        }
        requireView().findViewById<ChipGroup>(R.id.tags_chipGroup).addView(chip)
    }

    override fun onDestroyView() {
        // Leaving the screen lets the microphone and the recordings' player go.
        mediaRecorder?.release()
        // Setting the adapter to null detaches the recordings list from the RecyclerView before
        // the view goes away.
        requireView().findViewById<RecyclerView>(R.id.recordingsRecycler).adapter = null
        super.onDestroyView()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs after onViewCreated, so the title and text fields exist by now.
        setDreamData()
    }

    private fun setDreamData() {
        // A new dream has no title or text, so the fields keep what the layout gives them.
        if (dream?.title != null) {
            requireView().findViewById<TextInputLayout>(R.id.dream_title).editText?.setText(dream?.title)
        }
        if (dream?.text != null) {
            requireView().findViewById<TextInputLayout>(R.id.dream_text).editText?.setText(dream?.text)
        }
    }
}
