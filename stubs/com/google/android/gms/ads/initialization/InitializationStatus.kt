/*
 * STAND-IN for Google Mobile Ads' initialization types (see MobileAds.kt in the ads stand-in).
 */
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
