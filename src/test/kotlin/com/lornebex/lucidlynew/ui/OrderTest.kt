/*
 * Exercises the dream order screen. Start arms an alarm for OrderReceiver after the stored delay
 * and turns the button into stop. A picked sound is stored with a persisted read grant. Non-pro
 * users get a free-days notice and a unique WorkManager job named by R.string.dream_order, and a
 * free_over dialog once freeReached is set. Alarms are found through the shadow alarm manager and
 * dialog text through ShadowDialog's latest dialog. WorkManager keeps static instances, so the
 * @After hook clears them by reflection and each test's application gets its own.
 */
package com.lornebex.lucidlynew.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.edit
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.material.button.MaterialButton
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.alarms
import com.lornebex.lucidlynew.app
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.openScreen
import com.lornebex.lucidlynew.prefs
import com.lornebex.lucidlynew.receivers.OrderReceiver
import com.lornebex.lucidlynew.waitUntil
import com.lornebex.lucidlynew.workerks.OrderWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The dream order screen: timed sound alarms, and the five free days for non-pro users. */
@RunWith(RobolectricTestRunner::class)
class OrderTest {

    @After
    fun forgetWorkManager() {
        // WorkManager keeps one instance per process; the next test has another app.
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            // Setting the private static fields to null drops the cached WorkManagerImpl.
            // getDeclaredField throws if either name is missing, which would fail every test in
            // teardown.
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    private fun screen(): View {
        freshDatabase()
        return openScreen(R.id.navigation_order).second
    }

    /**
     * Extension on a screen view so the lookup uses that view's context. singleOrNull gives null
     * for no matching alarm and also for more than one.
     */
    private fun View.armedOrder() = alarms(context).scheduledAlarms.singleOrNull {
        shadowOf(it.operation).savedIntent.component?.className == OrderReceiver::class.java.name
    }

    /**
     * Reads the message TextView of the most recent AlertDialog. The safe calls give null when no
     * dialog was shown or it has no message view.
     */
    private fun latestDialogMessage() =
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun startArmsTheSoundAfterTheDelayAndStopCancelsIt() {
        // delay is 600_000 ms, ten minutes, so the alarm must be set ten minutes after the click.
        prefs.edit { putString("sound_uri", "content://media/external/audio/media/7"); putLong("delay", 600_000L) }
        val screen = screen()
        val start = screen.findViewById<MaterialButton>(R.id.start_btn)
        val before = System.currentTimeMillis()

        start.performClick()

        assertTrue(screen.armedOrder()!!.triggerAtTime in before + 600_000L..System.currentTimeMillis() + 600_000L)
        assertEquals(app.getString(R.string.stop), start.text.toString())
        assertTrue(prefs.getBoolean("is_working", false))
        assertEquals(app.getString(R.string.free_five), latestDialogMessage())
        // get() blocks on the future for the list of work under the unique name. single() fails if
        // it holds none or more than one.
        val trial = WorkManager.getInstance(app).getWorkInfosForUniqueWork(app.getString(R.string.dream_order)).get()
        assertEquals(WorkInfo.State.ENQUEUED, trial.single().state)

        start.performClick()
        assertNull(screen.armedOrder())
        assertEquals(app.getString(R.string.start), start.text.toString())
        assertFalse(prefs.getBoolean("is_working", true))
    }

    @Test
    fun aPickedSoundIsStoredAndStaysReadable() {
        freshDatabase()
        val (main, screen) = openScreen(R.id.navigation_order)
        val sound = Uri.parse("content://com.android.providers.media.documents/document/audio%3A7")

        screen.findViewById<View>(R.id.sound_layout).performClick()
        // The tap must start an activity for result, and receiveResult answers it with RESULT_OK
        // and the chosen document URI, as a picker would.
        val picker = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(sound))

        assertEquals(sound.toString(), prefs.getString("sound_uri", null))
        // persistedUriPermissions lists the grants kept with takePersistableUriPermission. Exactly
        // this URI with read access must be among them.
        assertEquals(listOf(sound), app.contentResolver.persistedUriPermissions.filter { it.isReadPermission }.map { it.uri })
    }

    @Test
    fun theRemindersTipLeavesTheFreeDaysNoticeToTheFirstStart() {
        freshDatabase()
        // Reminders are switched on first, on the notifications screen. The first start afterwards
        // must still show free_five and enqueue the trial.
        openScreen(R.id.navigation_notifications).second.findViewById<SwitchCompat>(R.id.reality_check_switch).performClick()
        prefs.edit { putString("sound_uri", "content://media/external/audio/media/7") }

        openScreen(R.id.navigation_order).second.findViewById<MaterialButton>(R.id.start_btn).performClick()

        assertEquals(app.getString(R.string.free_five), latestDialogMessage())
        val trial = WorkManager.getInstance(app).getWorkInfosForUniqueWork(app.getString(R.string.dream_order)).get()
        assertEquals(WorkInfo.State.ENQUEUED, trial.single().state)
    }

    @Test
    fun withoutASoundStartAsksForOne() {
        // order_tip_showed is preset and no sound_uri is stored, so the click must end in the
        // select_audio toast with no alarm armed.
        prefs.edit { putBoolean("order_tip_showed", true) }
        val screen = screen()

        screen.findViewById<MaterialButton>(R.id.start_btn).performClick()

        assertEquals(app.getString(R.string.select_audio), ShadowToast.getTextOfLatestToast())
        assertNull(screen.armedOrder())
    }

    @Test
    fun afterTheFreeDaysANonProStartOnlyOffersFullAccess() {
        // freeReached marks the free days as used up, and ownedPurchases holds no purchase, so the
        // user has neither a trial nor pro.
        prefs.edit { putString("sound_uri", "content://media/external/audio/media/7"); putBoolean("freeReached", true) }
        val screen = screen()

        screen.findViewById<MaterialButton>(R.id.start_btn).performClick()

        assertEquals(app.getString(R.string.free_over), latestDialogMessage())
        assertNull(screen.armedOrder())
        assertFalse(prefs.getBoolean("is_working", false))
    }

    @Test
    fun theTrialWorkerEndsTheFreeDays() {
        // The worker is enqueued on its own, without the order screen, so only OrderWorker itself
        // can set freeReached.
        val request = OneTimeWorkRequestBuilder<OrderWorker>().build()
        WorkManager.getInstance(app).enqueue(request)

        // The wait ends only once this request reports SUCCEEDED; checking freeReached earlier
        // could read the old value.
        waitUntil("the worker") { WorkManager.getInstance(app).getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        assertTrue(prefs.getBoolean("freeReached", false))
    }
}
