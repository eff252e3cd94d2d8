/*
 * Checks that pressing buy on the pro screen leaves MainActivity without pro, and that only a
 * purchase added to BillingClient.ownedPurchases turns isPro on. The billing client's
 * launchBillingFlow reports USER_CANCELED with no purchases, so a tap alone buys nothing. A second
 * test checks that a new push token is written to the log. ownedPurchases is a companion list
 * shared by every test, so the @After hook empties it.
 */
package com.lornebex.lucidlynew.ui

import android.widget.Button
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.firebase.MyFirebaseMessagingService
import com.lornebex.lucidlynew.freshDatabase
import com.lornebex.lucidlynew.idle
import com.lornebex.lucidlynew.ui.pro.GetProActivity
import com.lornebex.lucidlynew.waitUntil
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GetProAndMessagingTest {

    @After
    fun emptyTheStore() = BillingClient.ownedPurchases.clear()

    @Test
    fun buyingThroughTheStandInLeavesTheAppUnpaidUntilATestSidePurchase() {
        freshDatabase()
        val getPro = Robolectric.buildActivity(GetProActivity::class.java).setup().get()
        // runCatching turns an exception from reading skuDetails before it is set into false, so
        // the wait keeps going until the product list holds an entry.
        waitUntil("the pro product") { runCatching { getPro.skuDetails.isNotEmpty() }.getOrDefault(false) }
        getPro.findViewById<Button>(R.id.buy_btn).performClick()
        idle()
        assertFalse(Robolectric.buildActivity(MainActivity::class.java).setup().get().isPro)

        // queryPurchases returns a copy of this list, so only a MainActivity built after this line
        // sees the purchase.
        BillingClient.ownedPurchases += Purchase("pro", Purchase.PurchaseState.PURCHASED, "test-token")
        assertTrue(Robolectric.buildActivity(MainActivity::class.java).setup().get().isPro)
    }

    @Test
    fun aNewPushTokenIsLogged() {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-42")

        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").any { it.msg == "Refreshed token: token-42" })
    }
}
