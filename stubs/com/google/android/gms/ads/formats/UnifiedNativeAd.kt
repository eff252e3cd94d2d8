/*
 * STAND-IN for Google Mobile Ads' native ad (see MobileAds.kt in the ads stand-in). No native ad
 * is ever loaded, so no instance is made here.
 */
package com.google.android.gms.ads.formats

abstract class UnifiedNativeAd {
    abstract val headline: String?

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
