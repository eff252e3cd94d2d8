/*
 * Tests reality-check reminders and the persistent notification by reading back what the app
 * leaves in shadowed system services. It looks at alarms scheduled for ReminderReceiver,
 * notification 150 for reminders, notification 111 for the persistent one, and the vibrator. Each
 * case is set up by writing preferences directly, then ReminderReceiver or BootCompletedReceiver
 * is invoked by hand through onReceive. The reminder tests require that the receiver re-arms its
 * alarm whether it posts, stays silent or fails to play its sound.
 */
package com.lornebex.lucidlynew.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Vibrator
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import com.lornebex.lucidlynew.HOUR
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.alarms
import com.lornebex.lucidlynew.app
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.openScreen
import com.lornebex.lucidlynew.prefs
import com.lornebex.lucidlynew.receivers.BootCompletedReceiver
import com.lornebex.lucidlynew.receivers.ReminderReceiver
import com.warkiz.widget.IndicatorSeekBar
import java.io.IOException
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Reality-check reminders and the persistent notification. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * Shadow of the application's NotificationManager, shared by every test in the class.
     * getNotification(id) gives null when nothing is posted under that id, which the assertNull
     * checks rely on.
     */
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Finds the one scheduled alarm whose PendingIntent targets ReminderReceiver. singleOrNull
     * gives null both when none is armed and when several are, so a duplicate alarm also fails the
     * assertNotNull checks. The context parameter lets a test read the alarms through the screen's
     * own context.
     */
    private fun armedReminder(context: Context = app) = alarms(context).scheduledAlarms.singleOrNull {
        shadowOf(it.operation).savedIntent.component?.className == ReminderReceiver::class.java.name
    }

    private fun screen(): View {
        freshDatabase()
        return openScreen(R.id.navigation_notifications).second
    }

    @Test
    fun turningRemindersOnArmsOneIntervalAheadAndTheReceiverPostsAndReArms() {
        val screen = screen()
        // Progress 2 must become a two-hour interval, as the check on reality_check_interval below
        // expects.
        screen.findViewById<IndicatorSeekBar>(R.id.realityCheck_seekBar).setProgress(2f)
        val before = System.currentTimeMillis()

        screen.findViewById<SwitchCompat>(R.id.reality_check_switch).performClick()

        assertEquals(2 * HOUR, prefs.getLong("reality_check_interval", 0))
        // before is taken ahead of the click and the upper bound after it, so the trigger must be
        // two hours after some moment during the click.
        assertTrue(armedReminder(screen.context)!!.triggerAtTime in before + 2 * HOUR..System.currentTimeMillis() + 2 * HOUR)

        prefs.edit { putBoolean("use_reality_check_vibration", true) }
        // Calling onReceive directly plays the alarm firing. With vibration just enabled, the
        // receiver must post notification 150 titled reality_check, start vibrating and schedule
        // the next alarm.
        ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java))
        assertEquals(app.getString(R.string.reality_check), notifications.getNotification(150).extras.getString("android.title"))
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertNotNull(armedReminder())

        screen.findViewById<SwitchCompat>(R.id.reality_check_switch).performClick()
        assertNull(armedReminder(screen.context))
    }

    @Test
    fun inTheSilentPeriodTheReceiverPostsNothingButReArms() {
        prefs.edit {
            putBoolean("use_reality_check", true)
            putLong("reality_check_interval", HOUR)
            putBoolean("use_silent_period", true)
            // from yesterday 0:00 to today 23:59: now
            putString("silent_start", "0:00")
            putString("silent_end", "23:59")
        }

        ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java))

        assertNull(notifications.getNotification(150))
        assertNotNull(armedReminder())
    }

    @Test
    fun theSilentPeriodCoversItsOwnHoursAlsoPastMidnight() {
        // Formats the wall clock, shifted by the given hours, as hour and two-digit minute, the
        // same shape the silent_start and silent_end strings use.
        fun clock(hoursFromNow: Int) = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, hoursFromNow) }
            .let { "${it[Calendar.HOUR_OF_DAY]}:%02d".format(it[Calendar.MINUTE]) }
        fun posts(start: Int, end: Int): Boolean {
            (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
            prefs.edit {
                putBoolean("use_reality_check", true)
                putBoolean("use_silent_period", true)
                putString("silent_start", clock(start))
                putString("silent_end", clock(end))
            }
            ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java))
            return notifications.getNotification(150) != null
        }

        // Began an hour ago, ends two hours before this time tomorrow.
        assertFalse(posts(-1, -2))
        // Begins in an hour, ends in two.
        assertTrue(posts(1, 2))
    }

    @Test
    fun aSoundThatCannotBeReadLeavesTheReminderAndItsNextAlarm() {
        val sound = Uri.parse("content://media/external/audio/media/9")
        // ShadowMediaPlayer throws this IOException for any player given this URI as its data
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, sound), IOException("unreadable"))
        prefs.edit {
            putBoolean("use_reality_check", true)
            putLong("reality_check_interval", HOUR)
            putString("reality_check_sound", sound.toString())
            // With a custom reality_check_sound and the default channel off, the unreadable URI is
            // in play. The assertions below require that its IOException stops neither the
            // notification nor the next alarm.
            putBoolean("USE_DEFAULT_SOUND_CHANNEL", false)
        }

        ReminderReceiver().onReceive(app, Intent(app, ReminderReceiver::class.java))

        assertNotNull(notifications.getNotification(150))
        assertNotNull(armedReminder())
    }

    @Test
    fun thePersistentSwitchPostsAndCancelsItsNotification() {
        val switch = screen().findViewById<SwitchCompat>(R.id.persistent_switch)

        switch.performClick()
        // The title is read from the android.title extra, the key that Notification.EXTRA_TITLE
        // names.
        assertEquals(app.getString(R.string.stay_lucid), notifications.getNotification(111).extras.getString("android.title"))

        switch.performClick()
        assertNull(notifications.getNotification(111))
    }

    @Test
    fun afterBootBothComeBack() {
        prefs.edit {
            putBoolean("use_reality_check", true)
            putLong("reality_check_interval", HOUR)
            putBoolean("use_persistent_notification", true)
        }

        // Only preferences were set before this call, so the reminder alarm and notification 111
        // must both come from the boot receiver reading them.
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))

        assertNotNull(armedReminder())
        assertNotNull(notifications.getNotification(111))
    }
}
