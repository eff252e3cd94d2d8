/*
 * Drives the backup, settings, wiki and techniques screens of MainActivity under Robolectric and
 * checks what each one stores, shows or starts. Each test opens a destination through open(),
 * which keeps the hosting activity in main so that shadowOf(main) can read the activities and
 * results that screen started. The backup test chains a save, a local change and a download. It
 * watches a second diary activity so that the restore is seen both in storage and on screen.
 * Purchases and the Google sign-in are reset after every test, so pro status and a signed-in
 * account never reach the next test.
 */
package com.lornebex.lucidlynew.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.app
import com.lornebex.lucidlynew.data.db.LucidlyDatabase
import com.lornebex.lucidlynew.dayAgain
import com.lornebex.lucidlynew.dream
import com.lornebex.lucidlynew.forgetEarlierActivities
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.idle
import com.lornebex.lucidlynew.offMain
import com.lornebex.lucidlynew.openScreen
import com.lornebex.lucidlynew.prefs
import com.lornebex.lucidlynew.store
import com.lornebex.lucidlynew.storedDreams
import com.lornebex.lucidlynew.ui.pro.GetProActivity
import com.lornebex.lucidlynew.waitUntil
import com.ms.square.android.expandabletextview.ExpandableTextView
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Backup, settings, wiki and techniques. */
@RunWith(RobolectricTestRunner::class)
class DataSettingsWikiTest {

    /**
     * Set only by open(); a test that reads shadowOf(main) must call open() first, or reading this
     * lateinit field throws.
     */
    private lateinit var main: MainActivity

    @Before
    fun emptyDiary() {
        freshDatabase()
    }

    @After
    fun signOutAndEmptyTheStore() {
        dayAgain()
        // Signing out after each test means the next test starts with the sign-in button, not the
        // sign-out button.
        GoogleSignIn.getClient(app, com.google.android.gms.auth.api.signin.GoogleSignInOptions.DEFAULT_SIGN_IN).signOut()
        // ownedPurchases is shared across tests; clearing it keeps the pro purchase added in
        // afterSignInTheSavedDreamsComeBack out of withoutProBackupOpensGetPro.
        BillingClient.ownedPurchases.clear()
    }

    private fun open(destination: Int): View {
        val (activity, screen) = openScreen(destination)
        main = activity
        return screen
    }

    @Test
    fun afterSignInTheSavedDreamsComeBack() {
        // A purchased pro entry is needed first; without it the sign-in button opens GetPro
        // instead, as the next test checks.
        BillingClient.ownedPurchases += Purchase("pro", Purchase.PurchaseState.PURCHASED, "test-token")
        store(dream("A"), dream("B"), dream("C"))
        val screen = open(R.id.navigation_data)

        // Saving before signing in is refused with the sign_in_first toast.
        screen.findViewById<View>(R.id.save_data).performClick()
        assertEquals(app.getString(R.string.sign_in_first), ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.sign_in_button).performClick()
        // The sign-in activity was started for a result; answering it with RESULT_OK and a random
        // account id completes sign-in, after which the sign-out button is visible.
        val signIn = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, UUID.randomUUID().toString()))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.sign_out_button).visibility)

        screen.findViewById<View>(R.id.save_data).performClick()
        idle()
        assertEquals(app.getString(R.string.data_updated), ShadowToast.getTextOfLatestToast())

        // Deleting B and adding D makes the local diary A, C, D, which differs from the uploaded
        // A, B, C, so the download has something to change.
        val b = storedDreams().single { it.title == "B" }
        offMain { LucidlyDatabase.getDatabase(app).lucidlyDao().deleteDream(b) }
        store(dream("D"))
        // A diary that is open meanwhile shows the restored dreams too.
        val diary = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.dreams_recycler)
        // Rows are sorted because only the set of titles matters here, not the order the diary
        // shows them in.
        fun rows() = (0 until diary.childCount).map { diary.getChildAt(it).findViewById<TextView>(R.id.item_title).text.toString() }.sorted()
        waitUntil("the rows before") { rows() == listOf("A", "C", "D") }
        screen.findViewById<View>(R.id.download_data).performClick()
        idle()
        assertEquals(app.getString(R.string.data_updated), ShadowToast.getTextOfLatestToast())

        // Exactly A, B, C: B is back and D is gone, so the download replaces the local dreams
        // instead of merging with them.
        assertEquals(listOf("A", "B", "C"), storedDreams().mapNotNull { it.title }.sorted())
        waitUntil("the restored rows") { rows() == listOf("A", "B", "C") }
        // E is written after the restore, and the test expects E and the three restored dreams to
        // still be stored after freshDatabase().
        store(dream("E"))
        freshDatabase()
        assertEquals(listOf("A", "B", "C", "E"), storedDreams().mapNotNull { it.title }.sorted())
    }

    @Test
    fun withoutProBackupOpensGetPro() {
        open(R.id.navigation_data).findViewById<View>(R.id.sign_in_button).performClick()

        // Without a pro purchase, the sign-in button starts GetProActivity rather than the sign-in
        // flow.
        assertEquals(GetProActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsCycleTheTextSizeAndStoreTheThemeAndLanguage() {
        forgetEarlierActivities()
        val screen = open(R.id.navigation_settings)
        val size = screen.findViewById<TextView>(R.id.text_size)
        assertEquals(app.getString(R.string.standard), size.text.toString())
        // Each click advances the size one step and writes it to TEXT_SIZE: standard to medium,
        // medium to large, large back to standard, so after three clicks the label reads standard
        // again.
        for (next in listOf("medium", "large", "standard")) {
            screen.findViewById<View>(R.id.dream_text_size).performClick()
            assertEquals(next, prefs.getString("TEXT_SIZE", null))
        }
        assertEquals(app.getString(R.string.standard), size.text.toString())

        screen.findViewById<View>(R.id.change_theme).performClick()
        // Item 1 of the theme dialog stores DARK_STATUS 1 and relabels the theme as dark.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(1)
        assertEquals(1, prefs.getInt("DARK_STATUS", 0))
        assertEquals(app.getString(R.string.dark), screen.findViewById<TextView>(R.id.theme_text).text.toString())

        screen.findViewById<View>(R.id.change_language).performClick()
        // Item 2 of the language list stores de and restarts MainActivity.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(2)
        assertEquals("de", prefs.getString("LANGUAGE", null))
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Masking the flags with FLAG_ACTIVITY_CLEAR_TASK checks only that bit, whatever other
        // flags the restart sets.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // Starting MainActivity from the restart intent shows the German toolbar title, so the
        // stored language takes effect on the next start.
        val german = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        assertEquals("Tagebuch", german.findViewById<Toolbar>(R.id.toolbar).title.toString())
    }

    @Test
    fun theSoundChannelSwitchesBetweenNotificationAndMedia() {
        // The preset true means one click flips the channel; the default of true in the read below
        // means only a written false passes.
        prefs.edit { putBoolean("USE_DEFAULT_SOUND_CHANNEL", true) }
        val screen = open(R.id.navigation_settings)

        screen.findViewById<View>(R.id.channel_type).performClick()

        assertEquals(false, prefs.getBoolean("USE_DEFAULT_SOUND_CHANNEL", true))
        assertEquals(app.getString(R.string.media_channel), screen.findViewById<TextView>(R.id.channel_text).text.toString())
    }

    @Test
    fun wikiAndTechniquesShowNineTitledCards() {
        // Each destination is paired with its nine card titles in screen order, and these are
        // matched in turn against sample1 to sample9.
        for ((destination, titles) in listOf(
            R.id.navigation_wiki to listOf(R.string.lucid_dream, R.string.wiki_point_title, R.string.sleep_paralysis, R.string.false_awake,
                R.string.wiki_howto_title, R.string.wiki_keep_lucidity_title, R.string.wiki_when_title, R.string.wiki_ways_title, R.string.wiki_todo_title),
            R.id.navigation_tech to listOf(R.string.tech_check_title, R.string.tech_inter_title, R.string.tech_mild_title, R.string.tech_wild_title,
                R.string.tech_vild_title, R.string.tech_hypno_title, R.string.tech_counting_title, R.string.tech_chaining_title, R.string.tech_eyelid_title)
        )) {
            val screen = open(destination)
            val cards = listOf(R.id.sample1, R.id.sample2, R.id.sample3, R.id.sample4, R.id.sample5, R.id.sample6, R.id.sample7, R.id.sample8, R.id.sample9)
                .map { screen.findViewById<View>(it) }
            assertEquals(titles.map { app.getString(it) }, cards.map { it.findViewById<TextView>(R.id.title).text.toString() })
            // Comparing to true makes the check fail both on empty text and on null text.
            cards.forEach { assertEquals(true, it.findViewById<ExpandableTextView>(R.id.expand_text_view).text?.isNotEmpty()) }
        }
    }
}
