/*
 * Sells the "pro" in-app product through Google Play Billing. attachBaseContext applies the saved
 * language and onCreate applies the saved night mode. onCreate then builds a BillingClient whose
 * purchase updates go to purchasesUpdateListener and connects it. When setup finishes,
 * querySkuDetails fills skuDetails in the background. skuDetails is shared between that billing
 * callback, which writes it, and the buy button handler, which reads it and starts the purchase
 * flow only once it is filled. handlePurchase acknowledges completed purchases.
 */
package com.lornebex.lucidlynew.ui.pro

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.google.android.material.button.MaterialButton
import com.lornebex.lucidlynew.R
import com.lornebex.lucidlynew.preferences.SettingsStore
import com.lornebex.lucidlynew.utils.ContextUtils

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GetProActivity : AppCompatActivity() {

    lateinit var billingClient: BillingClient
    /**
     * Written only from the query callback. It stays uninitialized if the query returns a null
     * list, so readers must check isInitialized first.
     */
    lateinit var skuDetails: List<SkuDetails>

    override fun attachBaseContext(newBase: Context) {
        // A null language makes the !! throw before the activity has a usable context.
        val language = SettingsStore(newBase).language!!
        super.attachBaseContext(ContextUtils.updateLocale(newBase, Locale(language)));
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_pro)

        checkTheme()

        // The Billing library requires enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesUpdateListener)
            .enablePendingPurchases()
            .build()

        // The product query starts only in this callback, because the client cannot serve requests
        // until the connection is set up.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                GlobalScope.launch {
                    querySkuDetails()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })

        findViewById<MaterialButton>(R.id.buy_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The product details arrive asynchronously and may not be loaded yet
                if (this@GetProActivity::skuDetails.isInitialized && skuDetails.isNotEmpty()) {
                    // Uses the first entry, which for this one-item query is the "pro" product.
                    val flowParams: BillingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails[0])
                        .build()
                    val responseCode = billingClient.launchBillingFlow(this@GetProActivity, flowParams).responseCode
                }
            }
        })
    }

    private fun checkTheme() {
        // darkMode 0 means light, 1 means dark and 2 means follow the system. Any other value
        // leaves the night mode unchanged. applyDayNight applies the chosen mode to this activity
        // right away.
        when(SettingsStore(this).darkMode) {
            0 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                delegate.applyDayNight()
            }
            1 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                delegate.applyDayNight()
            }
            2 -> {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                delegate.applyDayNight()
            }
        }
    }

    suspend fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add("pro")
        val params = SkuDetailsParams.newBuilder()
        // INAPP selects one-time products rather than subscriptions.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)

        // querySkuDetailsAsync returns at once and delivers its result in the callback, so
        // withContext can finish before skuDetails is assigned.
        withContext(Dispatchers.IO) {
            billingClient.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                // Process the result.
                if (skuDetailsList != null) {
                    skuDetails = skuDetailsList
                }
            }
        }
    }

    /**
     * Only OK responses are handled. Any other response code passes through with no action. Even
     * with OK, the purchase list may be null or empty.
     */
    private val purchasesUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases != null && purchases.isNotEmpty()) {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
            onDestroy()
        }

    }

    private fun handlePurchase(purchase: Purchase) {
        // Only purchased items that are not yet acknowledged are sent for acknowledgement. Pending
        // purchases and already acknowledged ones are skipped. Google Play refunds purchases that
        // are never acknowledged.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            GlobalScope.launch {
                // acknowledgePurchase here is the suspending Kotlin extension, so it must run
                // inside a coroutine.
                val acknowledgePurchaseResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
            }
        }
    }
}
