/*
 * Plays a sound on each alarm broadcast while OrderStore marks the order as working, and keeps a
 * chain of alarms going. When the MediaPlayer finishes preparing asynchronously, the prepared
 * listener starts playback and schedules the next broadcast to this receiver after the stored
 * interval. Settings are read fresh from OrderStore on every broadcast. The player is released by
 * the completion listener for a single play, or by a delayed main-thread callback when a custom
 * duration loops the sound.
 */
package com.lornebex.lucidlynew.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.lornebex.lucidlynew.BuildConfig
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.OrderStore
import java.text.SimpleDateFormat

class OrderReceiver : BroadcastReceiver() {

    private lateinit var context: Context
    private lateinit var orderStore: OrderStore
    private val mp = MediaPlayer()

    override fun onReceive(context: Context, intent: Intent) {
        this.context = context
        orderStore = OrderStore(PreferenceManager.getDefaultSharedPreferences(context))
        // When the order is not working, nothing plays and no next alarm is set, so the chain ends
        // here.
        if(orderStore.isWorking){

            if (BuildConfig.BUILD_TYPE == "debug") {
                // Each firing appends a space and a dd/MM/yyyy HH:mm timestamp, so dataLog grows
                // without bound in debug builds.
                orderStore.dataLog += " " + SimpleDateFormat("dd/MM/yyyy HH:mm").format(System.currentTimeMillis())
            }

            // Scheduling happens only after preparation succeeds. A sound that fails to prepare
            // therefore breaks the chain.
            mp.setOnPreparedListener {
                mp.start()
                scheduleNext()
            }
            mp.setOnCompletionListener {
                mp.release()
            }
            playSound(context)
        }
    }

    private fun scheduleNext() {
        val alarmIntent = Intent(context, OrderReceiver::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        // The request code is a constant resource ID, so each call replaces the pending alarm
        // rather than stacking another one.
        val pendingIntent = PendingIntent.getBroadcast(context, R.string.dream_order, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val interval = orderStore.soundInterval
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            manager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval,
                    pendingIntent
            )
        else
            manager.setExact(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval,
                    pendingIntent
            )
    }

    private fun playSound(context: Context) {
        mp.setDataSource(
                context,
                Uri.parse(orderStore.soundUri)
        )

        // A looping player never reaches completion, so the delayed callback stops and releases
        // it. For example, a customDuration of 30000 repeats the sound for 30 seconds.
        if (orderStore.useCustomDuration) {
            mp.isLooping = true
            mp.prepareAsync()

            val length = orderStore.customDuration

            Handler(Looper.getMainLooper()).postDelayed({
                mp.isLooping = false
                mp.stop()
                mp.release()
            }, length)
        } else {
            // This path plays once, and the completion listener releases the player.
            mp.isLooping = false
            mp.prepareAsync()
        }

    }
}
