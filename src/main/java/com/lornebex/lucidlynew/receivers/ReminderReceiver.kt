/*
 * Shows a reality-check reminder and then re-arms itself for the next one. Each broadcast stores
 * the context and builds a NotificationsStore from the default shared preferences. It then checks
 * whether now falls inside the silent window, and if not, posts the notification with an optional
 * sound and vibration. The sendNotification flag links the two steps, so the silent check must run
 * before the send. Scheduling follows in every case, so the chain of alarms goes on through silent
 * periods and while reality checks are switched off.
 */
package com.lornebex.lucidlynew.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.preference.PreferenceManager

import com.lornebex.lucidlynew.preferences.NotificationsStore
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.utils.NotificationUtils

import java.io.IOException
import java.util.Calendar

class ReminderReceiver : BroadcastReceiver() {
    /**
     * Starts true and is only ever set to false, by checkSilentTime.
     */
    private var sendNotification = true
    /**
     * Assigned first thing in onReceive; every other method reads it, so none may run before that.
     */
    private lateinit var context: Context
    private lateinit var notificationsStore: NotificationsStore

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        notificationsStore = NotificationsStore(PreferenceManager.getDefaultSharedPreferences(context))

        initNotification()

        // Runs after initNotification whatever it decided, so a skipped reminder still books the
        // next one.
        scheduleNext()
    }

    private fun initNotification() {
        if (notificationsStore.useSilentPeriod)
            checkSilentTime()

        if (notificationsStore.useRealityCheck && sendNotification)
            sendNotification()
    }

    /**
     * The window runs from the last silentStart up to now to the first silentEnd after it, both
     * ends excluded; e.g. "23:00" to "07:00" silences 23:30 and 03:00, and "09:00" to "17:00"
     * silences 12:00 but not 20:00. Both values must be "H:mm" strings, or toInt throws.
     */
    private fun checkSilentTime() {
        val now = Calendar.getInstance()
        val silentStart = Calendar.getInstance().apply {
            val hour = notificationsStore.silentStart.substringBefore(':').toInt()
            val minute = notificationsStore.silentStart.substringAfter(':').toInt()
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            // Makes silentStart the latest start at or before now; e.g. at 03:00 with start
            // "23:00", today's 23:00 is ahead, so yesterday's 23:00 is used.
            if (after(now)) add(Calendar.DAY_OF_YEAR, -1)
        }
        val silentEnd = (silentStart.clone() as Calendar).apply {
            val hour = notificationsStore.silentEnd.substringBefore(':').toInt()
            val minute = notificationsStore.silentEnd.substringAfter(':').toInt()
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            // End takes start's date, then moves a day on if it is not after start; yesterday
            // 23:00 to 07:00 becomes today 07:00. Equal start and end give a full 24-hour window.
            if (!after(silentStart)) add(Calendar.DAY_OF_YEAR, 1)
        }

        if (now.timeInMillis in (silentStart.timeInMillis + 1) until silentEnd.timeInMillis)
            sendNotification = false
    }

    private fun sendNotification() {
        val notificationUtils = NotificationUtils(context)
        val notification = notificationUtils.realityCheckNotificationBuilder.build()
        // Fixed id 150, so each new reminder replaces one still shown.
        notificationUtils.manager.notify(150, notification)

        if (notificationsStore.realityCheckSoundUri != null) {
            // The setting picks between a one-shot Ringtone and a MediaPlayer for the chosen
            // sound.
            if (SettingsStore(context).defaultSoundChannel)
                RingtoneManager.getRingtone(context, Uri.parse(notificationsStore.realityCheckSoundUri)).play()
            else {
                // A sound that can't be read is left out, and the player let go; one that plays
                // lets it go when it ends.
                MediaPlayer().apply {
                    try {
                        setDataSource(context, Uri.parse(notificationsStore.realityCheckSoundUri))
                        prepare()
                        setOnCompletionListener { it.release() }
                        start()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        release()
                    }
                }
            }
        }

        if (notificationsStore.useRealityCheckVibration)
            vibrate(context)
    }

    private fun vibrate(context: Context) {
        val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Timings in milliseconds, alternating off and on from off: wait 70, buzz 255, wait
            // 70, buzz 255; -1 means no repeat.
            val pattern = LongArray(4)
            pattern[0] = 70
            pattern[1] = 255
            pattern[2] = 70
            pattern[3] = 255

            v.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            //deprecated in API 26
            val pattern = LongArray(4)
            pattern[0] = 70
            pattern[1] = 255
            pattern[2] = 70
            pattern[3] = 255
            v.vibrate(pattern, -1)
        }
    }

    private fun scheduleNext() {
        val intent = Intent(context, ReminderReceiver::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // Same intent and request code 1 each time, so the PendingIntent matches the earlier one
        // and the new alarm replaces any still pending.
        val pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // The interval is added to epoch milliseconds; e.g. 3,600,000 fires one hour later.
        val nextTime = System.currentTimeMillis() + notificationsStore.realityCheckInterval

        when {
            // On API 23 and later the alarm may also fire while the device is idle in Doze; older
            // versions use plain setExact.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent)
            else -> alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent)
        }
    }
}
