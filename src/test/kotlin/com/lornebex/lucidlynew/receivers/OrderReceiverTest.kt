/*
 * Calls the order receiver directly with a chosen sound and a two-hour interval in the
 * preferences, then checks the "is_working" flag. When the flag is set, the receiver plays the
 * sound and arms one alarm one interval ahead that targets itself again. When the flag is cleared,
 * no sound plays and no alarm is set.
 */
package com.lornebex.lucidlynew.receivers

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import androidx.core.content.edit
import com.lornebex.lucidlynew.alarms
import com.lornebex.lucidlynew.app
import com.lornebex.lucidlynew.idle
import com.lornebex.lucidlynew.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class OrderReceiverTest {

    private val sound = Uri.parse("content://media/external/audio/media/7")
    private var player: MediaPlayer? = null

    @Before
    fun chooseSound() {
        // The shadow player can only prepare a source it has media info for; this one lasts 2000
        // ms and prepares without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), ShadowMediaPlayer.MediaInfo(2000, 0))
        // Keeps the player the receiver creates, so the tests can inspect it afterwards.
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> player = mediaPlayer }
        // Sets the interval to two hours in milliseconds, the distance the next alarm should lie
        // ahead.
        prefs.edit { putString("sound_uri", sound.toString()); putLong("sound_interval", 2 * 3_600_000L) }
    }

    @Test
    fun whileWorkingPlaysTheSoundAndArmsTheNextAlarmOneIntervalAhead() {
        prefs.edit { putBoolean("is_working", true) }
        val before = System.currentTimeMillis()

        OrderReceiver().onReceive(app, Intent(app, OrderReceiver::class.java))
        idle()

        assertTrue(player!!.isPlaying)
        val alarm = alarms().nextScheduledAlarm!!
        // The alarm time is read inside onReceive, so it must fall between two hours after the
        // call began and two hours after now.
        assertTrue(alarm.triggerAtTime in before + 2 * 3_600_000L..System.currentTimeMillis() + 2 * 3_600_000L)
        assertEquals(OrderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun whenStoppedPlaysNothingAndArmsNothing() {
        prefs.edit { putBoolean("is_working", false) }

        OrderReceiver().onReceive(app, Intent(app, OrderReceiver::class.java))
        idle()

        // A player is still created, but it stays IDLE and never starts.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player!!).state)
        assertNull(alarms().nextScheduledAlarm)
    }
}
