/*
 * Lets the user pick an audio document, set a delay, a sound interval and an optional custom
 * duration, then start or stop a one-shot exact alarm aimed at OrderReceiver. All settings live in
 * OrderStore, built on the default shared preferences. The seek bars write to it only when a drag
 * ends, and checkData copies the stored values back into the views. The start button checks
 * MainActivity.isPro and the store's freeReached and tipShowed flags, requires a chosen sound,
 * then flips isWorking. Scheduling and cancelling build the same broadcast PendingIntent, so a
 * cancel matches the alarm that was set.
 */
package com.lornebex.lucidlynew.ui.order

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.google.android.material.button.MaterialButton
import com.lornebex.lucidlynew.BuildConfig
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.OrderStore
import com.lornebex.lucidlynew.receivers.OrderReceiver
import com.lornebex.lucidlynew.ui.MainActivity
import com.lornebex.lucidlynew.ui.pro.GetProActivity
import com.lornebex.lucidlynew.utils.Constants
import com.lornebex.lucidlynew.workerks.OrderWorker
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.IndicatorStayLayout
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import java.io.File
import java.util.concurrent.TimeUnit

class OrderFragment : Fragment() {

    /**
     * Set in onCreate, which runs before onCreateView and onViewCreated, so every view listener
     * below can rely on it being initialised.
     */
    private lateinit var orderStore: OrderStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderStore = OrderStore(PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_order, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before any listener is attached, so setting the switch and the seek bar progress
        // here does not fire the handlers that write back into the store.
        checkData()

        // Only debug builds reveal the stored dataLog text.
        if (BuildConfig.BUILD_TYPE == "debug") {
            requireView().findViewById<TextView>(R.id.data_log).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.data_log).text = orderStore.dataLog
        }

        // The dollar sign is escaped so Kotlin keeps the literal PROGRESS token, which the seek
        // bar fills with its current value, giving labels like "30 minutes".
        requireView().findViewById<IndicatorSeekBar>(R.id.duration_seekBar).indicatorTextFormat =
            "\${PROGRESS} " + getString(R.string.minutes)
        requireView().findViewById<IndicatorSeekBar>(R.id.interval_seekBar).indicatorTextFormat =
            "\${PROGRESS} " + getString(R.string.hours)
        requireView().findViewById<IndicatorSeekBar>(R.id.delay_seekBar).indicatorTextFormat =
            "\${PROGRESS} " + getString(R.string.minutes)


        // Opens the system document picker for any audio type. Request code 1 is the one
        // onActivityResult checks for.
        requireView().findViewById<RelativeLayout>(R.id.sound_layout).setOnClickListener {
            val intent: Intent = Intent()
            intent.type = "audio/*"
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            startActivityForResult(intent, 1)
        }

        // Only the flag and the slider visibility change here. Any customDuration already stored
        // stays as it was while the switch is off.
        requireView().findViewById<SwitchCompat>(R.id.use_custom_duration)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    orderStore.useCustomDuration = true
                    requireView().findViewById<IndicatorStayLayout>(R.id.duration_layout).visibility =
                        View.VISIBLE
                } else {
                    orderStore.useCustomDuration = false
                    requireView().findViewById<IndicatorStayLayout>(R.id.duration_layout).visibility =
                        View.GONE
                }
            }

        requireView().findViewById<IndicatorSeekBar>(R.id.duration_seekBar)
            .setOnSeekChangeListener(object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {

                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {

                }

                // Uses the whole-number progress, so a value of 20 stores 20 × ONE_MINUTE
                // milliseconds. Unlike the interval, fractions are dropped.
                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                    orderStore.customDuration = seekBar.progress * Constants.ONE_MINUTE.toLong()
                }

            });

        requireView().findViewById<IndicatorSeekBar>(R.id.interval_seekBar)
            .setOnSeekChangeListener(object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {

                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                    // Hours to milliseconds using the float progress, so fractions are kept. For
                    // example 1.5 becomes 5,400,000.
                    orderStore.soundInterval = (seekBar.progressFloat * Constants.INTERVAL_HOUR).toLong()
                }

            })

        requireView().findViewById<IndicatorSeekBar>(R.id.delay_seekBar)
            .setOnSeekChangeListener(object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {

                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {

                }

                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                    // Uses the float progress, so 2.5 stores 2.5 × ONE_MINUTE. createAlarm adds
                    // this delay to the current time when Start is pressed.
                    orderStore.delay = (seekBar.progressFloat * Constants.ONE_MINUTE).toLong()
                }

            })

        requireView().findViewById<MaterialButton>(R.id.start_btn).setOnClickListener {
            // A non-pro user whose free use is over only gets the dialog, and nothing is started
            // or stopped. Otherwise the first start by a non-pro user also shows the one-time free
            // dialog and then carries on with the start logic in the same click.
            if ((requireActivity() as MainActivity).isPro.not() && orderStore.freeReached) {
                showFullAccessDialog()
            } else {
                if (!(requireActivity() as MainActivity).isPro && !orderStore.tipShowed && !orderStore.freeReached) {
                    showFreeDialog()
                }
                // Without a chosen sound the state stays unchanged and only a toast appears.
                if (orderStore.soundUri == null) {
                    Toast.makeText(requireContext(), getString(R.string.select_audio), Toast.LENGTH_SHORT)
                        .show()
                } else {
                    if (!orderStore.isWorking) {

                        // The flag is saved before scheduling, so checkData shows "stop" when the
                        // view is rebuilt.
                        orderStore.isWorking = true

                        createAlarm()

                        requireView().findViewById<MaterialButton>(R.id.start_btn)
                            .text = getString(R.string.stop)
                    } else {

                        // Builds an intent to the same receiver with the same request code as
                        // createAlarm, so getBroadcast returns a matching PendingIntent and cancel
                        // removes the pending alarm.
                        val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        val intent = Intent(context, OrderReceiver::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        alarmManager.cancel(
                            PendingIntent.getBroadcast(
                                context,
                                R.string.dream_order,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                            )
                        )

                        orderStore.isWorking = false
                        requireView().findViewById<MaterialButton>(R.id.start_btn)
                            .text = getString(R.string.start)
                    }
                }
            }


        }
    }

    /**
     * Shown when free use has run out. Its only button opens GetProActivity and closes the dialog.
     */
    private fun showFullAccessDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.free_over))
            .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                startActivity(
                    Intent(
                        requireActivity(),
                        GetProActivity::class.java
                    )
                )
                dialog.dismiss()
            }
        builder.create().apply {
            setTitle(getString(R.string.attention))
            show()
        }
    }

    /**
     * The dialog offers full access or plain dismissal. Either way tipShowed is set and the trial
     * worker is queued, so this runs at most once while tipShowed stays true.
     */
    private fun showFreeDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setMessage(getString(R.string.free_five))
            .setPositiveButton(getString(R.string.get_full_access)) { dialog, _ ->
                startActivity(
                    Intent(
                        requireActivity(),
                        GetProActivity::class.java
                    )
                )
                dialog.dismiss()
            }.setNeutralButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()
            }
        builder.create().apply {
            setTitle(getString(R.string.attention))
            show()
        }
        orderStore.tipShowed = true
        scheduleTrial()
    }

    /**
     * Queues OrderWorker to run once after five days, as unique work named by the dream_order
     * string. REPLACE means a second call would restart the five-day countdown rather than add
     * another job.
     */
    private fun scheduleTrial() {
        val trialWorkReq = OneTimeWorkRequestBuilder<OrderWorker>()
            .setInitialDelay(5, TimeUnit.DAYS)
            .build()
        val workManager = WorkManager.getInstance(requireContext())
        workManager.enqueueUniqueWork(
            getString(R.string.dream_order),
            ExistingWorkPolicy.REPLACE,
            trialWorkReq
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results from the picker's request code 1 are handled. A cancelled pick leaves the
        // stored sound untouched.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            // The picked document stays readable for the alarms, also after a restart.
            uri?.let { requireContext().contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            orderStore.soundUri = uri.toString()
            // Shows the last path segment without the "primary:" prefix. For example, a document
            // path ending in "/document/primary:rain.mp3" becomes "rain.mp3".
            requireView().findViewById<TextView>(R.id.music_text).text =
                File(Uri.parse(orderStore.soundUri).path).name.replace("primary:", "")
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Restores every control from the store, so the screen reflects saved settings and whether an
     * alarm is running.
     */
    private fun checkData() {
        if (orderStore.soundUri != null) {
            requireView().findViewById<TextView>(R.id.music_text).text =
                File(Uri.parse(orderStore.soundUri).path).name.replace("primary:", "")
        }

        if (orderStore.useCustomDuration) {
            requireView().findViewById<IndicatorStayLayout>(R.id.duration_layout).visibility =
                View.VISIBLE
            requireView().findViewById<SwitchCompat>(R.id.use_custom_duration).isChecked = true
            // Converts stored milliseconds back to whole minutes with Long division, matching the
            // integer progress that the duration listener saves.
            requireView().findViewById<IndicatorSeekBar>(R.id.duration_seekBar)
                .setProgress((orderStore.customDuration / Constants.ONE_MINUTE).toFloat())
        } else {
            requireView().findViewById<IndicatorStayLayout>(R.id.duration_layout).visibility =
                View.GONE
        }
        // The division is done in Double so fractional hours survive. 5,400,000 reads back as 1.5,
        // mirroring the interval listener.
        requireView().findViewById<IndicatorSeekBar>(R.id.interval_seekBar)
            .setProgress((orderStore.soundInterval.toDouble() / Constants.INTERVAL_HOUR).toFloat())
        // Long division drops the fraction here. A delay saved from 2.5 minutes reads back as 2,
        // even though the listener stored the fraction.
        requireView().findViewById<IndicatorSeekBar>(R.id.delay_seekBar)
            .setProgress((orderStore.delay / Constants.ONE_MINUTE).toFloat())
        if (orderStore.isWorking) {
            requireView().findViewById<MaterialButton>(R.id.start_btn).text = getString(R.string.stop)
        } else {
            requireView().findViewById<MaterialButton>(R.id.start_btn).text = getString(R.string.start)
        }
    }

    /**
     * Sets a single exact wake-up alarm at the current wall-clock time plus the stored delay. The
     * interval and duration values are not used here.
     */
    private fun createAlarm() {
        val intent = Intent(context, OrderReceiver::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code R.string.dream_order and FLAG_UPDATE_CURRENT make repeated starts reuse one
        // PendingIntent, so a new alarm replaces the previous one instead of adding a second.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            R.string.dream_order,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // From API 23 on, setExactAndAllowWhileIdle lets the alarm fire even while the device
        // idles in Doze. Older versions use plain setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + orderStore.delay, pendingIntent)
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + orderStore.delay, pendingIntent)
        }
    }
}
