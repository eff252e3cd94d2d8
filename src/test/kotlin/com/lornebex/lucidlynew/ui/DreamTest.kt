/*
 * Drives DreamActivity, the three-page dream editor, under Robolectric and checks what it saves,
 * how it handles recordings and when it asks before leaving. editing() builds the activity from an
 * intent and waits until the first page's fragment has a view. page() moves the pager to an index
 * and waits the same way for that page, since its fragment can be null until the pager builds it.
 * Saved results are read back through the DAO's getAllDreams() and awaited until the expected row
 * appears, rather than read once. The recording tests read private fields of the first page by
 * reflection and give Robolectric's media shadows the files and durations that the recorder and
 * player will ask for.
 */
package com.lornebex.lucidlynew.ui

import android.Manifest
import android.content.Intent
import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.app
import com.lornebex.lucidlynew.await
import com.lornebex.lucidlynew.data.db.LucidlyDatabase
import com.lornebex.lucidlynew.data.model.AudioRecord
import com.lornebex.lucidlynew.dream
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.idle
import com.lornebex.lucidlynew.store
import com.lornebex.lucidlynew.storedDreams
import com.lornebex.lucidlynew.ui.adapters.RecordingAdapter
import com.lornebex.lucidlynew.ui.dream.DreamActivity
import com.lornebex.lucidlynew.waitUntil
import io.ghyeok.stickyswitch.widget.StickySwitch
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

/** The dream editor (DreamActivity and its three pages). */
@RunWith(RobolectricTestRunner::class)
class DreamTest {

    @Before
    fun emptyDiary() {
        freshDatabase()
    }

    /**
     * Returns the controller, not the activity, so tests can recreate the activity or drive it
     * through pause, stop and destroy.
     */
    private fun editing(intent: Intent = Intent(app, DreamActivity::class.java)): ActivityController<DreamActivity> {
        val controller = Robolectric.buildActivity(DreamActivity::class.java, intent).setup()
        waitUntil("the first page") { controller.get().dreamFrag?.view != null }
        return controller
    }

    private fun editor(intent: Intent = Intent(app, DreamActivity::class.java)) = editing(intent).get()

    /**
     * Index 0 is dreamFrag, 1 is dreamInfoFrag and 2 is lucidityFragment; each can be null until
     * the pager has built that page, hence the wait before the non-null read.
     */
    private fun DreamActivity.page(index: Int): View {
        findViewById<ViewPager2>(R.id.pager).currentItem = index
        waitUntil("page $index") { listOf(dreamFrag, dreamInfoFrag, lucidityFragment)[index]?.view != null }
        return listOf(dreamFrag, dreamInfoFrag, lucidityFragment)[index]!!.requireView()
    }

    /**
     * Returns the text field inside a TextInputLayout, because the layout itself holds no text.
     */
    private fun View.field(id: Int) = findViewById<TextInputLayout>(id).editText!!

    @Test
    fun writingADreamStoresItWithItsTag() {
        val activity = editor()
        val first = activity.page(0)
        first.field(R.id.dream_title).setText("Flight")
        first.field(R.id.dream_text).setText("Over the roofs")
        val tagView = first.findViewById<MaterialAutoCompleteTextView>(R.id.tag_view)
        // Waits for the known tags to be loaded into the field's adapter before a tag is entered.
        waitUntil("the known tags") { tagView.adapter != null }
        tagView.setText("sky")
        // The Done action turns the typed text into a tag, which is saved on the dream and also in
        // the tag list checked at the end.
        tagView.onEditorAction(EditorInfo.IME_ACTION_DONE)
        activity.page(1).apply {
            findViewById<Chip>(R.id.chip_flying).performClick()
            findViewById<Chip>(R.id.chip_happy).performClick()
        }
        activity.page(2).apply {
            // One switch click marks the dream lucid, and the seek bar value of 70 becomes
            // lucidityLevel.
            findViewById<StickySwitch>(R.id.sticky_switch).performClick()
            findViewById<SeekBar>(R.id.lucidity_progress).progress = 70
        }

        activity.findViewById<Button>(R.id.top_save).performClick()

        // Saving finishes the editor at once, and the stored row is then awaited rather than read
        // directly.
        assertTrue(activity.isFinishing)
        val saved = LucidlyDatabase.getDatabase(app).lucidlyDao().getAllDreams().await("the saved dream") { it.isNotEmpty() }.single()
        assertEquals("Flight", saved.title)
        assertEquals("Over the roofs", saved.text)
        assertEquals(listOf("sky"), saved.tags!!.map { it.title })
        assertEquals(listOf("flying"), saved.factors)
        assertEquals("happy", saved.mood)
        assertEquals(true, saved.lucid)
        assertEquals(70, saved.lucidityLevel)
        assertEquals(listOf("sky"), LucidlyDatabase.getDatabase(app).lucidlyDao().getTags().await("the tag") { it.isNotEmpty() }.map { it.title })
    }

    @Test
    fun editingADreamPrefillsItAndUpdatesTheSameRow() {
        store(dream("Old title", "old text", tags = listOf("sea")))
        val stored = storedDreams().single()
        // Passing the stored dream as the dream extra opens it for editing, and its fields start
        // with the dream's title and text.
        val activity = editor(Intent(app, DreamActivity::class.java).putExtra("dream", stored))
        val first = activity.page(0)
        assertEquals("Old title", first.field(R.id.dream_title).text.toString())
        assertEquals("old text", first.field(R.id.dream_text).text.toString())

        first.field(R.id.dream_title).setText("New title")
        activity.findViewById<Button>(R.id.top_save).performClick()

        val updated = LucidlyDatabase.getDatabase(app).lucidlyDao().getAllDreams().await("the update") { it.single().title == "New title" }.single()
        // The same id and the same tags show that the save updates the existing row instead of
        // inserting a new one, and that untouched fields keep their values.
        assertEquals(stored.id, updated.id)
        assertEquals(listOf("sea"), updated.tags!!.map { it.title })
    }

    @Test
    fun aDreamStoredWithoutFactorsGetsThemWhenEdited() {
        // factors is null here, so the editor must start a new list when the flying chip is
        // clicked; the result is a list holding only flying.
        store(dream("bare").apply { factors = null })
        val activity = editor(Intent(app, DreamActivity::class.java).putExtra("dream", storedDreams().single()))
        activity.page(1).findViewById<Chip>(R.id.chip_flying).performClick()
        activity.findViewById<Button>(R.id.top_save).performClick()

        val updated = LucidlyDatabase.getDatabase(app).lucidlyDao().getAllDreams().await("the update") { it.single().factors != null }.single()
        assertEquals(listOf("flying"), updated.factors)
    }

    @Test
    fun aRecreatedEditorStillSavesItsPages() {
        val editing = editing()
        editing.get().page(0).field(R.id.dream_title).setText("kept")

        // recreate() destroys and rebuilds the activity, and the new instance is read from the
        // controller again, so the title typed earlier must come from restored state.
        editing.recreate()
        val activity = editing.get()
        waitUntil("the restored page") { activity.dreamFrag?.view != null }
        activity.findViewById<Button>(R.id.top_save).performClick()

        assertEquals("kept", LucidlyDatabase.getDatabase(app).lucidlyDao().getAllDreams().await("the saved dream") { it.isNotEmpty() }.single().title)
    }

    @Test
    fun withoutTheMicrophoneRecordAsksForIt() {
        // Only storage is granted, so recording must first request RECORD_AUDIO, and the button
        // keeps its record label.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = editor()
        val record = activity.page(0).findViewById<MaterialButton>(R.id.record_button)

        record.performClick()

        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.first())
        assertEquals(activity.getString(R.string.record), record.text.toString())
    }

    @Test
    fun aRecordingGetsARowWithItsDurationAndCanBeDeleted() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val editing = editing()
        val activity = editing.get()
        val page = activity.page(0)
        val record = page.findViewById<MaterialButton>(R.id.record_button)

        // The first click starts recording and the second stops it; between them, the private
        // output path is read by reflection so that a file and a duration can be supplied for it.
        record.performClick()
        val output = activity.dreamFrag!!.javaClass.getDeclaredField("output").apply { isAccessible = true }.get(activity.dreamFrag) as String
        File(output).writeBytes(ByteArray(4000) { (it % 200).toByte() })
        // A duration of 65000 ms is 65 s, or one minute and five seconds, which the row shows as
        // 01:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(output), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        record.performClick()

        val rows = page.findViewById<RecyclerView>(R.id.recordingsRecycler)
        waitUntil("the recording row") { rows.childCount == 1 }
        assertEquals("01:05", rows.getChildAt(0).findViewById<TextView>(R.id.duration_text).text.toString())
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.waveView).visibility)
        // A new recording marks the editor as changed.
        assertTrue(activity.changed)

        rows.getChildAt(0).findViewById<View>(R.id.delete_btn).performClick()
        waitUntil("no row") { rows.childCount == 0 }
        // Deleting the row also empties the first page's audioRecords list.
        assertEquals(0, activity.dreamFrag!!.audioRecords!!.size)

        // Leaving while recording lets the microphone go.
        record.performClick()
        // Recording was started again just above; destroying the activity while it records must
        // leave the recorder released.
        val recorder = activity.dreamFrag!!.javaClass.getDeclaredField("mediaRecorder").apply { isAccessible = true }.get(activity.dreamFrag) as MediaRecorder
        editing.pause().stop().destroy()
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
    }

    /** A recording whose file the player can open, as it opens it. */
    private fun playable(name: String): AudioRecord {
        // The file gets 4000 bytes of a repeating pattern, and the media info registered under a
        // Uri of its path gives the player a 65000 ms duration, matching the length stored in the
        // record.
        val file = File(app.filesDir, name).apply { writeBytes(ByteArray(4000) { (it % 200).toByte() }) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(file.path)), ShadowMediaPlayer.MediaInfo(65000, 0))
        return AudioRecord(file.path, 65000L)
    }

    private fun RecyclerView.playButton(row: Int) = getChildAt(row).findViewById<ImageView>(R.id.play_recording_btn)

    /**
     * Gives the drawable resource that the button's icon was created from, so the play and stop
     * icons can be told apart.
     */
    private fun ImageView.icon() = shadowOf(drawable).createdFromResId

    @Test
    fun aTapPlaysARecordingATapOnAnotherSwitchesAndLeavingStops() {
        val editing = editing(Intent(app, DreamActivity::class.java).putExtra("dream", dream().apply { recordings = mutableListOf(playable("a.mp4"), playable("b.mp4")) }))
        val rows = editing.get().page(0).findViewById<RecyclerView>(R.id.recordingsRecycler)
        waitUntil("two rows") { rows.childCount == 2 }
        val adapter = rows.adapter as RecordingAdapter

        rows.playButton(0).performClick()
        // The adapter holds one player at a time; this one is kept so the test can check that it
        // ends when the other row starts.
        val first = adapter.mediaPlayer!!
        assertTrue(first.isPlaying)
        assertEquals(R.drawable.ic_stop, rows.playButton(0).icon())

        rows.playButton(1).performClick()
        assertEquals(R.drawable.ic_play, rows.playButton(0).icon())
        assertEquals(R.drawable.ic_stop, rows.playButton(1).icon())
        // Starting row 1 ends the first player and returns row 0 to the play icon.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)
        val second = adapter.mediaPlayer!!
        assertTrue(second.isPlaying)

        // Destroying the editor ends the player that was still playing.
        editing.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).state)
    }

    @Test
    fun aRecordingThatCannotBePlayedStaysAndTheRowsAfterAMissingOneShowTheirWave() {
        // The file holds 100 zero bytes and has no media info registered, so the player cannot
        // open it.
        val unplayable = File(app.filesDir, "c.mp4").apply { writeBytes(ByteArray(100)) }
        // The first recording points to a path that does not exist, and the second points to the
        // unplayable file.
        val activity = editor(Intent(app, DreamActivity::class.java)
            .putExtra("dream", dream().apply { recordings = mutableListOf(AudioRecord("/nowhere/gone.mp4", 1000L), AudioRecord(unplayable.path, 2000L)) }))
        val rows = activity.page(0).findViewById<RecyclerView>(R.id.recordingsRecycler)
        waitUntil("two rows") { rows.childCount == 2 }
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.not_found_text).visibility)

        rows.playButton(1).performClick()
        // A failed play leaves the play icon in place and keeps the row.
        assertEquals(R.drawable.ic_play, rows.playButton(1).icon())

        rows.getChildAt(0).findViewById<View>(R.id.delete_btn).performClick()
        waitUntil("one row") { rows.childCount == 1 }
        // The surviving row, now at position 0, shows its wave and hides the not-found text, so no
        // state carries over from the deleted row that held that position.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById<View>(R.id.waveView).visibility)
        assertEquals(View.GONE, rows.getChildAt(0).findViewById<View>(R.id.not_found_text).visibility)
    }

    @Test
    fun backWithUnsavedChangesAsksFirst() {
        val activity = editor()
        // With nothing changed, back finishes the editor at once.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val changed = editor()
        changed.page(0).field(R.id.dream_title).setText("half written")
        // Starring and typing a title are the changes; the positive button saves both, so the
        // stored dream has that title and favourite set to true.
        changed.findViewById<View>(R.id.top_star).performClick()
        changed.onBackPressed()

        assertFalse(changed.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(changed.getString(R.string.save_changes), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(changed.isFinishing)
        val saved = LucidlyDatabase.getDatabase(app).lucidlyDao().getAllDreams().await("the saved dream") { it.isNotEmpty() }.single()
        assertEquals("half written", saved.title)
        assertEquals(true, saved.favourite)
    }

    @Test
    fun aMoodChipClickedTwiceClearsTheMood() {
        val activity = editor()
        val happy = activity.page(1).findViewById<Chip>(R.id.chip_happy)

        happy.performClick()
        assertEquals("happy", activity.dreamInfoFrag!!.mood)
        // A second click on the same mood chip clears mood to null rather than keeping it
        // selected.
        happy.performClick()
        assertNull(activity.dreamInfoFrag!!.mood)
    }

    @Test
    fun onlyNonProUsersGetTheBannerSlotAndStillSeeTheEditor() {
        val unpaid = editor()
        // Without the isPro extra, the banner slot is visible.
        assertEquals(View.VISIBLE, unpaid.findViewById<View>(R.id.adView).visibility)
        val title = unpaid.page(0).findViewById<View>(R.id.dream_title)
        waitUntil("the first page laid out") { title.isLaidOut }
        // getGlobalVisibleRect returns true only when some part of the title field is visible, so
        // the first page still shows while the banner is present.
        assertTrue("the title field is on screen", title.getGlobalVisibleRect(Rect()))
        // An isPro extra of true hides the banner slot.
        val pro = editor(Intent(app, DreamActivity::class.java).putExtra("isPro", true))
        assertEquals(View.GONE, pro.findViewById<View>(R.id.adView).visibility)
    }
}
