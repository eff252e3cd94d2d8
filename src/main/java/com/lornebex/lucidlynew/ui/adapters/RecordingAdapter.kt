package com.lornebex.lucidlynew.ui.adapters

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.data.model.AudioRecord
import com.lornebex.lucidlynew.utils.Constants
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import rm.com.audiowave.AudioWaveView
import rm.com.audiowave.OnProgressListener

class RecordingAdapter(private val audioRecordList : MutableList<AudioRecord>,
                       private var context: Context,
                       private var clickHandler: DeleteClickHandler?) : RecyclerView.Adapter<RecordingAdapter.RecordingHolder>() {

    var mediaPlayer : MediaPlayer? = null
    private var recordingHolder: RecordingHolder? = null

    private var timer : Timer? = null

    // Periodically mirrors the playback position onto the active holder's wave view
    var timerTask  = object : TimerTask() {
        override fun run() {
            // Runs on the timer thread once per second; the player and the wave view are read and
            // drawn on the main thread. Converts playback position to the 0–100 range the wave
            // view uses, e.g. 15000 ms of 60000 ms gives 25.
            Handler(Looper.getMainLooper()).post {
                mediaPlayer?.let { player ->
                    val progress = (player.currentPosition.toFloat() / player.duration.toFloat())*100
                    recordingHolder?.waveView?.setProgress(progress)
                }
            }
        }
    }

    private var timeFormat : String = "HH:mm"

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecordingHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.recording_item, viewGroup, false)
        // Switches to a 12-hour pattern when the device is not set to 24-hour time.
        if (!DateFormat.is24HourFormat(context)) {
           timeFormat = "hh:mm a"
        }
        return RecordingHolder(v)
    }

    override fun getItemCount(): Int {
        return audioRecordList.size
    }

    override fun onBindViewHolder(holder: RecordingHolder, position: Int) {
        val audioRecord = audioRecordList[position]
        // The tracked holder follows the tapped recording, so the timer draws on the row that
        // shows it wherever it is bound, and on no row that now shows another.
        if (recordingHolder?.audioRecord == audioRecord) recordingHolder = holder
        else if (recordingHolder == holder) recordingHolder = null
        setPropertiesForAudioRecordViewHolder(holder, audioRecord)
    }

    private fun setPropertiesForAudioRecordViewHolder(audioRecordViewHolder : RecordingHolder, audioRecord: AudioRecord) {
        // A null path or an unreadable file lands in the catch, which shows the not-found text and
        // hides the wave and play button; a readable one shows them again on a reused row.
        audioRecordViewHolder.notFoundText.visibility = View.GONE
        audioRecordViewHolder.waveView.visibility = View.VISIBLE
        audioRecordViewHolder.playButton.visibility = View.VISIBLE
        try {
            audioRecordViewHolder.waveView.setRawData(File(audioRecord.file_path!!).readBytes())
        }
        catch (e: Exception) {
            audioRecordViewHolder.notFoundText.visibility = View.VISIBLE
            audioRecordViewHolder.waveView.visibility = View.GONE
            audioRecordViewHolder.playButton.visibility = View.GONE

        }
        // Prints whole minutes, then the leftover seconds, e.g. 125000 ms gives "02:05".
        audioRecordViewHolder.durationText.text = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(audioRecord.duration!!), TimeUnit.MILLISECONDS.toSeconds(audioRecord.duration) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(audioRecord.duration)))
        audioRecordViewHolder.audioRecord = audioRecord
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The list is left (its screen goes, or a new adapter takes it): the timer and the player
        // go too.
        timer?.cancel()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    fun deleteItem(audioRecord: AudioRecord) {
        audioRecordList.remove(audioRecord)
        notifyDataSetChanged()
    }

    inner class RecordingHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        lateinit var audioRecord: AudioRecord

        val playButton : AppCompatImageView by lazy {  view.findViewById<AppCompatImageView>(R.id.play_recording_btn)}
        val deleteButton : AppCompatImageView by lazy {  view.findViewById<AppCompatImageView>(R.id.delete_btn)}
        val durationText : TextView by lazy {  view.findViewById<TextView>(R.id.duration_text)}
        val notFoundText : TextView by lazy {  view.findViewById<TextView>(R.id.not_found_text)}
        val waveView : AudioWaveView by lazy {  view.findViewById<AudioWaveView>(R.id.waveView)}

        init {
            playButton.setOnClickListener {
                // The row that plays is stopped; a tap on another row then plays that one.
                val playingHolder = if (mediaPlayer != null && mediaPlayer!!.isPlaying) recordingHolder else null
                // Set before playback starts so the timer moves this row's wave rather than
                // another row's.
                recordingHolder = this@RecordingHolder
                if (playingHolder != null) {
                    //Stop
                    mediaPlayer!!.seekTo(0)
                    mediaPlayer!!.pause()
                    playingHolder.waveView.setProgress(0f)
                    playingHolder.playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play))
                }
                if (playingHolder != this@RecordingHolder) {
                    // The player before is let go; a recording it can't open leaves the row as it is.
                    mediaPlayer?.release()
                    mediaPlayer = MediaPlayer.create(context,Uri.parse(audioRecord.file_path))
                    if (mediaPlayer == null) return@setOnClickListener
                    playButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_stop))
                    waveView.setRawData(File(audioRecord.file_path!!).readBytes())
                    // Only one timer is ever created and it keeps running until the list is left.
                    // It always updates whichever holder recordingHolder points at when it fires.
                    if (timer == null) {
                        timer = Timer()
                        timer!!.schedule(timerTask, 0, Constants.INTERVAL_SECOND)
                    }
                    mediaPlayer!!.start()

                }
            }

            waveView.setOnProgressListener(object : OnProgressListener {
                override fun onProgressChanged(progress: Float, byUser: Boolean) {
                    if (byUser && mediaPlayer != null) {
                        // Maps a user drag from percent back to milliseconds, e.g. 40% of 60000 ms
                        // seeks to 24000.
                        mediaPlayer!!.seekTo((mediaPlayer!!.duration * (progress/100)).toInt())
                    }
                }

                override fun onStartTracking(progress: Float) {
                }

                override fun onStopTracking(progress: Float) {
                }
            })

            deleteButton.setOnClickListener {
                if (clickHandler != null) {
                    clickHandler!!.deleteClick(audioRecord)
                }
            }

            if (clickHandler == null) {
                // INVISIBLE keeps the button's space so row layout stays the same.
                deleteButton.visibility = View.INVISIBLE
            }
        }

    }

}
