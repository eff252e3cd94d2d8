package com.lornebex.lucidlynew.app

import android.app.Activity
import android.app.Application
import androidx.work.Configuration
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

class MyApp : Application(), Configuration.Provider {

    /**
     * Set when the store reports the "pro" product as purchased; SplashActivity reads it after its
     * delay.
     */
    var isPro = false

    interface OnShowAdCompleteListener {
        fun onShowAdComplete()
    }

    override fun onCreate() {
        super.onCreate()
        val billingClient = BillingClient.newBuilder(this)
            .setListener { _, _ -> }
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    isPro = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList.orEmpty().any {
                        it.sku == "pro" && it.purchaseState == Purchase.PurchaseState.PURCHASED
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * WorkManager (the dream order's trial) starts on first use with its default configuration.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /**
     * No app-open ad is ever loaded (the ads stand-in has none), so the caller goes on at once.
     */
    fun showAdIfAvailable(activity: Activity, onShowAdCompleteListener: OnShowAdCompleteListener) {
        onShowAdCompleteListener.onShowAdComplete()
    }
}
