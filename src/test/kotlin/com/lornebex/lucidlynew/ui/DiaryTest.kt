/*
 * Checks the diary list in MainActivity and the DiaryViewModel behind it: listing, search, the
 * detail sheet, swipe-to-delete and what happens at the fourth dream. start() stores the given
 * dreams, launches MainActivity and waits until the adapter and the laid-out rows both match the
 * stored count, so later row reads see every dream. Row titles are read in on-screen order. Dream
 * dates are offset from now by whole hours to fix that order, newest first. The swipe helper
 * reaches into ItemTouchHelper by reflection to fire the swipe callback directly, then returns the
 * confirmation dialog that the swipe opens.
 */
package com.lornebex.lucidlynew.ui

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.navigation.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.lornebex.lucidlynew.HOUR
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.app
import com.lornebex.lucidlynew.data.model.Dream
import com.lornebex.lucidlynew.dream
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.idle
import com.lornebex.lucidlynew.prefs
import com.lornebex.lucidlynew.runFor
import com.lornebex.lucidlynew.store
import com.lornebex.lucidlynew.storedDreams
import com.lornebex.lucidlynew.ui.diary.DiaryViewModel
import com.lornebex.lucidlynew.ui.dream.DreamActivity
import com.lornebex.lucidlynew.ui.dream.sheet.BottomSheetDialog
import com.lornebex.lucidlynew.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DiaryTest {

    /**
     * Captured once per test instance, so every offset such as now - HOUR is taken from the same
     * instant.
     */
    private val now = System.currentTimeMillis()
    private lateinit var main: MainActivity
    /**
     * A getter, so each read looks the list up in whatever main currently holds.
     */
    private val recycler get() = main.findViewById<RecyclerView>(R.id.dreams_recycler)

    @Before
    fun openTheDiary() {
        freshDatabase()
    }

    private fun start(vararg dreams: Dream) {
        store(*dreams)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both counts must match because the adapter can hold the dreams before the RecyclerView
        // has laid out their rows; with no dreams, this waits for zero of each.
        waitUntil("the diary rows") { recycler.adapter!!.itemCount == dreams.size && recycler.childCount == dreams.size }
    }

    private fun rowTitles() = (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.item_title).text.toString() }

    private fun swipeFirstRow(): AlertDialog {
        // Assumes the touch helper is the first item decoration on the list.
        val helper = recycler.getItemDecorationAt(0) as ItemTouchHelper
        // The callback is a private field of ItemTouchHelper, so reflection reads mCallback in
        // order to call onSwiped without simulating a drag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onSwiped(recycler.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun listsTheSavedDreamsAndASubmittedSearchListsOnlyMatches() {
        start()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.empty_layout).visibility)

        store(dream("at sea", "waves and a boat", date = now - 2 * HOUR), dream("in town", "streets", date = now - HOUR))
        waitUntil("two rows") { recycler.childCount == 2 }
        // The dream one hour old comes before the one two hours old, so newer dreams are listed
        // first.
        assertEquals(listOf("in town", "at sea"), rowTitles())
        assertEquals(View.GONE, main.findViewById<View>(R.id.empty_layout).visibility)

        val search = main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView
        // Passing true submits the query, as pressing search on the keyboard would.
        search.setQuery("boat", true)
        waitUntil("the match alone") { recycler.childCount == 1 }
        assertEquals(listOf("at sea"), rowTitles())
    }

    @Test
    fun onlyTheLatestSearchSetsTheListAlsoWhenTheDiaryChanges() {
        store(dream("at sea", "waves and a boat"), dream("in town", "streets"))
        val diary = DiaryViewModel(app)
        val lists = mutableListOf<List<String?>>()
        diary.allDreams.observeForever { lists += it.map { dream -> dream.title } }
        // Two searches run in a row; town would match the in town dream, so any list containing
        // that title would show the earlier search still setting the result.
        diary.searchDreams("town")
        diary.searchDreams("boat")
        waitUntil("the match") { lists.lastOrNull() == listOf("at sea") }

        lists.clear()
        // Adding a non-matching dream changes the diary and makes the search run again;
        // runFor(300) leaves time for any late result, and every list seen must still be just at
        // sea.
        store(dream("ashore", "no match"))
        waitUntil("the search again") { lists.isNotEmpty() }
        runFor(300)
        assertEquals(setOf(listOf("at sea")), lists.toSet())
    }

    @Test
    fun tappingADreamShowsItInTheSheetInTheChosenTextSize() {
        // Set before the activity starts; large gives the story text 31 sp, as checked below.
        prefs.edit { putString("TEXT_SIZE", "large") }
        start(dream("Flight", "over the roofs", tags = listOf("sky"), mood = "happy", lucid = true, favourite = true))

        recycler.getChildAt(0).performClick()
        idle()
        val sheet = (main.supportFragmentManager.findFragmentByTag("ModalBottomSheet") as BottomSheetDialog).requireView()
        assertEquals("Flight", sheet.findViewById<TextView>(R.id.text_title).text.toString())
        assertEquals("over the roofs", sheet.findViewById<TextView>(R.id.text_story).text.toString())
        assertEquals("sky", (sheet.findViewById<ChipGroup>(R.id.tags_chipGroup).getChildAt(0) as Chip).text.toString())
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.lucid_image).visibility)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.star_image).visibility)
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.mood_image).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.flying_image).visibility)
        assertEquals(31 * main.resources.displayMetrics.scaledDensity, sheet.findViewById<TextView>(R.id.text_story).textSize)

        sheet.findViewById<View>(R.id.edit_image).performClick()
        val edit = shadowOf(main).nextStartedActivity
        assertEquals(DreamActivity::class.java.name, edit.component!!.className)
        // The edit intent carries the stored dream under the dream extra, matched here by id.
        assertEquals(storedDreams().single().id, edit.getParcelableExtra<Dream>("dream")!!.id)
    }

    @Test
    fun swipingLeftAndConfirmingDeletesTheDream() {
        // nightmare is an hour newer, so it is row 0 and is the row that gets swiped.
        start(dream("nightmare", date = now - HOUR), dream("kept", date = now - 2 * HOUR))

        swipeFirstRow().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        waitUntil("the deletion") { storedDreams().map { it.title } == listOf("kept") }
        assertEquals(listOf("kept"), rowTitles())
    }

    @Test
    fun answeringNoKeepsTheDreamAndItsRow() {
        start(dream("kept"))

        swipeFirstRow().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()

        waitUntil("the row back") { recycler.childCount == 1 }
        assertEquals(listOf("kept"), storedDreams().map { it.title })
        // A translationX of 0 shows the swiped row was drawn back into place.
        assertEquals(0f, recycler.getChildAt(0).translationX)
    }

    @Test
    fun theFourthDreamOffersTheOtherAppOrTheRating() {
        start(dream("one"), dream("two"), dream("three"))

        store(dream("four"))
        waitUntil("the fourth row") { recycler.childCount == 4 }

        // Either outcome passes: navigation to navigation_app, or a dialog with the rating text;
        // the dialog may be absent, hence the safe calls.
        val destination = main.findNavController(R.id.nav_host_fragment).currentDestination!!.id
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        val rating = dialog?.findViewById<TextView>(android.R.id.message)?.text == main.getString(R.string.rate_text)
        assertTrue(destination == R.id.navigation_app || rating)
    }
}
