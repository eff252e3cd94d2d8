/*
 * Wraps a Context to build the app's notifications on one shared channel. On Android O and later
 * the constructor creates a high-importance channel with vibration before any builder is used. The
 * manager getter looks up NotificationManager on first use and caches it. Each builder getter
 * returns a new NotificationCompat.Builder whose tap opens MainActivity; callers post the result
 * through manager.
 */
package com.lornebex.lucidlynew.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.ui.MainActivity

class NotificationUtils(base: Context) : ContextWrapper(base) {

    /**
     * Null until manager is first read.
     */
    private var mManager: NotificationManager? = null

    init {
        // NotificationChannel exists only from API 26; earlier versions post without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannels()
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun createChannels() {


        // create android channel

        val mChannel = NotificationChannel(
            CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
        )


        mChannel.enableVibration(true)


        manager.createNotificationChannel(mChannel)

    }

    val manager: NotificationManager get() {

        if (mManager == null)
            mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return mManager as NotificationManager
    }


    val realityCheckNotificationBuilder: NotificationCompat.Builder get() {

        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(getString(R.string.reality_check))
            .setContentText(getString(R.string.are_you_sleeping))
            .setSmallIcon(R.drawable.eye_lucid)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
    }

    val persistentNotificationBuilder: NotificationCompat.Builder get() {


        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK

        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(getString(R.string.stay_lucid))
            .setSmallIcon(R.drawable.eye_lucid)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
    }

    companion object {
        /**
         * The system keeps user settings per channel ID, so a changed ID creates a new channel
         * with default settings.
         */
        const val CHANNEL_ID = "Lucidly Notification ID"
        const val CHANNEL_NAME = "Lucidly Notification"
    }
}
