/*
 * Loads a Google Mobile Ads native ad and publishes whether one is ready. createAd clears the
 * loaded flag, the ad callback keeps the ad in nativeAd, and onAdLoaded sets loaded to true, so
 * observers should read nativeAd only after loaded emits true.
 */
package com.lornebex.lucidlynew.utils

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.UnifiedNativeAd

object AdUtils {

    private val _loaded = MutableLiveData(false)
    val loaded: LiveData<Boolean> = _loaded

    var nativeAd: UnifiedNativeAd? = null


    fun createAd(context: Context) {

        // LiveData.setValue needs the main thread, so createAd must be called there; resetting
        // first keeps observers at false until the new request succeeds.
        _loaded.value = false

        val adLoader = AdLoader.Builder(context, "ca-app-pub-0000000000000000/0000000000")
            .forUnifiedNativeAd { ad: UnifiedNativeAd ->
                // Keep the loaded ad for later display.
                nativeAd = ad

            }
            .withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Log.d("qwwe", "onAdLoaded")
                    _loaded.value = true
                }

                // A failure only logs, so loaded stays false and nativeAd keeps any earlier ad.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d("qwwe", "failed autils ${adError.message}")
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())

    }

}
