/*
 * Shows and edits the reality-check reminder settings, the silent period and the persistent
 * notification, keeping each choice in a NotificationsStore built over the default shared
 * preferences. When the view is created, the stored values are copied into the widgets first, and
 * only then are the listeners attached, so restoring state does not schedule alarms or post
 * notifications. Toggling the reality-check switch or releasing the seek bar either schedules one
 * exact alarm aimed at ReminderReceiver or cancels it, both through a broadcast PendingIntent with
 * request code 1. The sound picker returns through onActivityResult under request code 999, and
 * the time pickers write "HH:mm" strings back to the store.
 */
package com.lornebex.lucidlynew.ui.notifications

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.NotificationsStore
import com.lornebex.lucidlynew.receivers.ReminderReceiver
import com.lornebex.lucidlynew.utils.Constants
import com.lornebex.lucidlynew.utils.NotificationUtils
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import java.util.Calendar

class NotificationsFragment : Fragment() {

    /**
     * Assigned in onCreate, so it is ready before onViewCreated reads from it; being lateinit, any
     * access before onCreate throws.
     */
    private lateinit var notificationsStore: NotificationsStore
    /**
     * Holds the last time picked in this fragment instance; the values shown on screen come from
     * notificationsStore, not from these fields.
     */
    private var startTime: String = "00:00"
    private var endTime: String = "00:00"
    /**
     * Captured once when the fragment is created and never updated, so both time pickers open at
     * that hour and minute rather than at the stored silent times.
     */
    var dateAndTime: Calendar = Calendar.getInstance()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notificationsStore =
            NotificationsStore(PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the listeners below are attached; otherwise setting the switches here
        // would fire their callbacks and schedule or cancel alarms and post or cancel the
        // persistent notification.
        checkData()

        requireView().findViewById<SwitchCompat>(R.id.reality_check_switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // The tip is offered on the first toggle in either direction, and openTip sets
                // tipShowed so it does not come back.
                if(!notificationsStore.tipShowed) openTip()
                notificationsStore.useRealityCheck = isChecked
                // A zero interval means none has been stored yet, so the seek bar's current
                // position is adopted before scheduling; a stored nonzero interval is used as it
                // is.
                if (isChecked) {
                    // seek bar progress is in hours, the interval is stored in milliseconds
                    if (notificationsStore.realityCheckInterval
                            .toInt() == 0
                    ) notificationsStore.realityCheckInterval =
                        requireView().findViewById<IndicatorSeekBar>(
                            R.id.realityCheck_seekBar
                        ).progress * Constants.INTERVAL_HOUR
                    scheduleNotification()
                } else {
                    cancelRealityCheck()
                }
            }
        })

        // The dollar sign is escaped so Kotlin does not interpolate it, leaving the literal
        // ${PROGRESS} placeholder for IndicatorSeekBar to fill with the current progress.
        requireView().findViewById<IndicatorSeekBar>(R.id.realityCheck_seekBar).setIndicatorTextFormat(
            getString(R.string.every) + " \${PROGRESS} " + getString(R.string.hour))

        requireView().findViewById<IndicatorSeekBar>(R.id.realityCheck_seekBar).setOnSeekChangeListener(
            object : OnSeekChangeListener {
                override fun onSeeking(seekParams: SeekParams) {

                }

                override fun onStartTrackingTouch(seekBar: IndicatorSeekBar) {

                }

                // Only the value on release is stored, so dragging does not reschedule over and
                // over; with progress 2 and the switch on, the alarm is reset to fire 2 *
                // INTERVAL_HOUR milliseconds from now.
                override fun onStopTrackingTouch(seekBar: IndicatorSeekBar) {
                    // For example, progress 3 gives 3 * 3,600,000 = 10,800,000 ms.
                    notificationsStore.realityCheckInterval =
                        seekBar.progress * Constants.INTERVAL_HOUR
                    val switch: SwitchCompat =
                        requireView().findViewById<SwitchCompat>(R.id.reality_check_switch)
                    // Reads the switch view rather than the store; the switch listener keeps the
                    // two in step.
                    if (switch.isChecked) {
                        scheduleNotification()
                    } else {
                        cancelRealityCheck()
                    }
                }
            })

        requireView().findViewById<CheckBox>(R.id.reality_vibration)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Vibration is only saved here; nothing in this fragment acts on it.
                    notificationsStore.useRealityCheckVibration = isChecked
                }
            })

        requireView().findViewById<TextView>(R.id.music_text)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Preselects the system default notification sound in the picker, not the
                    // stored choice.
                    val alarmSound = RingtoneManager.getActualDefaultRingtoneUri(
                        requireContext(),
                        RingtoneManager.TYPE_NOTIFICATION
                    )
                    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                        putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                        putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.select_sound))
                        putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, alarmSound)
                        // With the silent entry shown, the picker can return a null URI, which
                        // onActivityResult handles.
                        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                        putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    }
                    // 999 serves only to recognise this result in onActivityResult.
                    startActivityForResult(intent, 999)
                }
            })

        requireView().findViewById<SwitchCompat>(R.id.silent_switch)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Only the flag is stored; the start and end times are edited separately and
                    // are kept even while this is off.
                    notificationsStore.useSilentPeriod = isChecked
                }
            })

        requireView().findViewById<TextView>(R.id.silent_start)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openTimePicker(true)
                }
            })

        requireView().findViewById<TextView>(R.id.silent_end)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    openTimePicker(false)
                }
            })

        requireView().findViewById<SwitchCompat>(R.id.persistent_switch)
            .setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    notificationsStore.usePersistentNotification = isChecked
                    // The same id 111 is used to post and to cancel, so turning the switch on
                    // again replaces the existing notification instead of adding a second one.
                    val noti = NotificationUtils(requireContext())
                    if(isChecked) {
                        noti.manager.notify(111, noti.persistentNotificationBuilder.build())
                    }
                    else {
                        noti.manager.cancel(111)
                    }
                }
            })
    }

    private fun openTip() {
        // Build.MANUFACTURER is compared case-insensitively against five names; on any other
        // device the dialog is skipped, but the tip is still marked as shown.
        val manufacturer = Build.MANUFACTURER
        if (manufacturer.equals("xiaomi", true) ||
            manufacturer.equals("oppo", true) ||
            manufacturer.equals("vivo", true) ||
            manufacturer.equals("Letv", true) ||
            manufacturer.equals("Honor", true)
        ) {
            val dialogBuilder = AlertDialog.Builder(requireContext())
            dialogBuilder.setMessage(getString(R.string.notification_tip))
                .setNeutralButton(getString(R.string.ok),
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    })

            val alertDialog = dialogBuilder.create()
            alertDialog.setTitle(getString(R.string.attention))
            alertDialog.show()
        }
        notificationsStore.tipShowed = true
    }

    private fun cancelRealityCheck() {
        // Cancelling works only if this PendingIntent matches the scheduled one, which needs the
        // same receiver component and the same request code 1 used in scheduleNotification.
        val intent = Intent(context, ReminderReceiver::class.java)
        val pendingIntent =
            PendingIntent.getBroadcast(requireContext(), 1, intent, 0)
        val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    private fun scheduleNotification() {
        val intent = Intent(requireContext(), ReminderReceiver::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with this request code, and
        // setting an alarm with an equal PendingIntent replaces the earlier alarm, so at most one
        // reality check is pending.
        val pendingIntent = PendingIntent.getBroadcast(
            requireContext(), 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 23 the alarm may also fire while the device is idle in Doze; older versions
        // fall back to setExact. Each call sets one wall-clock alarm and no repeat, for example an
        // interval of 10,800,000 set at time t fires at t + 10,800,000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                        notificationsStore.realityCheckInterval, pendingIntent
            )
        } else {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                        notificationsStore.realityCheckInterval, pendingIntent
            )
        }
    }

    private fun openTimePicker(start: Boolean) {
        // The start flag chooses which label and store field receive the picked time; hour 7 and
        // minute 5 become "07:05".
        val timeSetListener = TimePickerDialog.OnTimeSetListener { _, hour, minute ->
            if (start) {
                startTime = String.format("%02d:%02d", hour, minute)
                requireView().findViewById<TextView>(R.id.silent_start).text =
                    startTime
                notificationsStore.silentStart = startTime

            } else {
                endTime = String.format("%02d:%02d", hour, minute)
                requireView().findViewById<TextView>(R.id.silent_end).text =
                    endTime
                notificationsStore.silentEnd = endTime

            }

        }
        if (start) {
            TimePickerDialog(
                requireContext(), timeSetListener,
                dateAndTime.get(Calendar.HOUR_OF_DAY),
                dateAndTime.get(Calendar.MINUTE),
                true
            ).show()

        } else {
            TimePickerDialog(
                requireContext(), timeSetListener,
                dateAndTime.get(Calendar.HOUR_OF_DAY),
                dateAndTime.get(Calendar.MINUTE),
                true
            ).show()

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or any other request code leaves the label and the store unchanged.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            val uri: Uri? = data!!.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // A null URI means the silent entry was chosen, so the label shows no_sound and the
            // stored URI is cleared.
            if (uri != null) {
                val ring = RingtoneManager.getRingtone(requireContext(), uri)
                requireView().findViewById<TextView>(R.id.music_text)
                    .setText(ring.getTitle(requireContext()))
                notificationsStore.realityCheckSoundUri = uri.toString()
            } else {
                requireView().findViewById<TextView>(R.id.music_text)
                    .setText(getString(R.string.no_sound))
                notificationsStore.realityCheckSoundUri = null
            }
        }
    }

    private fun checkData() {
        requireView().findViewById<SwitchCompat>(R.id.reality_check_switch)
            .isChecked = notificationsStore.useRealityCheck
        requireView().findViewById<CheckBox>(R.id.reality_vibration).isChecked =
            notificationsStore.useRealityCheckVibration
        val interval: Long = notificationsStore.realityCheckInterval
        // Only the four exact millisecond constants map to positions 1 to 4; zero or any other
        // value leaves the seek bar at its layout default.
        when (interval) {
            Constants.INTERVAL_HOUR -> {
                requireView().findViewById<IndicatorSeekBar>(R.id.realityCheck_seekBar)
                    .setProgress(1f)
            }
            Constants.INTERVAL_TWO_HOURS -> {
                requireView().findViewById<IndicatorSeekBar>(R.id.realityCheck_seekBar)
                    .setProgress(2f)
            }
            Constants.INTERVAL_THREE_HOURS -> {
                requireView().findViewById<IndicatorSeekBar>(R.id.realityCheck_seekBar)
                    .setProgress(3f)
            }
            Constants.INTERVAL_FOUR_HOURS -> {
                requireView().findViewById<IndicatorSeekBar>(R.id.realityCheck_seekBar)
                    .setProgress(4f)
            }
        }

        // The stored string is parsed back into a Uri to look up its title; a null value shows
        // no_sound, matching what onActivityResult writes.
        if (notificationsStore.realityCheckSoundUri != null) {
            val ring = RingtoneManager.getRingtone(
                requireContext(),
                Uri.parse(notificationsStore.realityCheckSoundUri)
            )
            requireView().findViewById<TextView>(R.id.music_text)
                .setText(ring.getTitle(requireContext()))
        } else requireView().findViewById<TextView>(R.id.music_text)
            .setText(getString(R.string.no_sound))

        requireView().findViewById<SwitchCompat>(R.id.silent_switch)
            .setChecked(notificationsStore.useSilentPeriod)
        requireView().findViewById<TextView>(R.id.silent_start)
            .setText(notificationsStore.silentStart)
        requireView().findViewById<TextView>(R.id.silent_end)
            .setText(notificationsStore.silentEnd)
        requireView().findViewById<SwitchCompat>(R.id.persistent_switch)
            .setChecked(notificationsStore.usePersistentNotification)
    }
}
