/*
 * Drives MainActivity through the drawer, the bottom navigation and the other-app promo. It checks
 * the navigation controller's destination, the toolbar title and the intents handed to the system.
 * Drawer items are fired with performIdentifierAction and the bottom bar through selectedItemId.
 * Each step is followed by idle() before the destination is read. Each test starts from
 * freshDatabase() in @Before.
 */
package com.lornebex.lucidlynew.ui

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.navigation.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.idle
import com.lornebex.lucidlynew.prefs
import com.lornebex.lucidlynew.ui.wiki.WikiFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun emptyDiary() {
        freshDatabase()
    }

    @Test
    fun drawerAndBottomNavigationReachTheirScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findNavController(R.id.nav_host_fragment)

        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.navigation_wiki, 0)
        idle()
        assertEquals(R.id.navigation_wiki, nav.currentDestination!!.id)
        // The nav host's primaryNavigationFragment is the fragment on screen, so this checks that
        // a WikiFragment was actually created, not only that the destination id changed.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment is WikiFragment)
        assertEquals(main.getString(R.string.title_wiki), main.supportActionBar!!.title.toString())

        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_statistics
        idle()
        assertEquals(R.id.navigation_statistics, nav.currentDestination!!.id)

        // The affirmations item leaves the app, so the test checks no destination here, only the
        // ACTION_VIEW intent for a store page returned by nextStartedActivity.
        main.findViewById<NavigationView>(R.id.navView).menu.performIdentifierAction(R.id.navigation_affirmations, 0)
        idle()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.lornebex.affirmations", store.dataString)
    }

    @Test
    fun theOtherAppPromoOpensItsStorePageAndIsNotShownAgain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val promo = main.findViewById<ImageView>(R.id.other_app)
        assertEquals(View.VISIBLE, promo.visibility)

        promo.performClick()
        idle()
        // Only the common store prefix is checked, so the test holds whichever app id the promo
        // points at.
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.startsWith("https://play.google.com/store/apps/details?id=com.lornebex."))
        assertEquals(View.GONE, promo.visibility)
        // The flag must be stored, and the second MainActivity built below must start with the
        // promo already gone.
        assertEquals(true, prefs.getBoolean("OTHER_APP_SHOWED", false))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, again.findViewById<ImageView>(R.id.other_app).visibility)
    }
}
