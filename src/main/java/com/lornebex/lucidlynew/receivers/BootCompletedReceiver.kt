/*
 * Restores notification state after a reboot. On the boot-completed broadcast it reads
 * NotificationsStore and, depending on the flags there, schedules the next reality-check alarm for
 * ReminderReceiver and posts the persistent notification. The context and store are lateinit
 * fields assigned at the top of onReceive. The private helpers depend on both fields, so they may
 * only run after that assignment.
 */
package com.lornebex.lucidlynew.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.preference.PreferenceManager
import com.lornebex.lucidlynew.preferences.NotificationsStore
import com.lornebex.lucidlynew.utils.NotificationUtils

class BootCompletedReceiver : BroadcastReceiver() {

    private lateinit var context: Context
    private lateinit var notificationsStore: NotificationsStore

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        notificationsStore = NotificationsStore(PreferenceManager.getDefaultSharedPreferences(context))
        // Any other action is ignored, although the fields have already been set.
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            Log.d("qwwe", "BOOT COMPLETED")

            if (notificationsStore.useRealityCheck) {
                setReminder()
            }
            if (notificationsStore.usePersistentNotification) {
                setPersistentNotification()
            }
        }
    }

    private fun setPersistentNotification() {
        val notificationUtils = NotificationUtils(context)

        val persistentNotification = notificationUtils
                .persistentNotificationBuilder
                .build()

        // Because the ID is fixed, posting again replaces any existing notification with ID 111
        // instead of adding a second one. Cancelling it needs the same ID.
        notificationUtils.manager.notify(111, persistentNotification)
    }

    private fun setReminder() {
        val alarmIntent = Intent(context, ReminderReceiver::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // With request code 1 and FLAG_UPDATE_CURRENT, an equal intent reuses the same
        // PendingIntent. AlarmManager then replaces any alarm already set with it rather than
        // adding one.
        val pendingIntent = PendingIntent.getBroadcast(context, 1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // On API 23 and later, the alarm can fire during Doze. The interval is added to the
        // current time in milliseconds, so an interval of 900000 fires 15 minutes after boot
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            manager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + notificationsStore.realityCheckInterval,
                    pendingIntent
            )
        else
            manager.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + notificationsStore.realityCheckInterval,
                    pendingIntent
            )
    }
}
