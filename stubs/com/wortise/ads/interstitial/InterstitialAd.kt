// Stand-in for the ad network's SDK, which no registry here serves: it never has an ad to give,
// so every load fails and nothing is ever available to show.
package com.wortise.ads.interstitial

import android.app.Activity
import android.content.Context
import com.wortise.ads.AdError

class InterstitialAd(val context: Context, val adUnitId: String) {
    var listener: Listener? = null
    val isAvailable: Boolean get() = false

    fun loadAd() {
        listener?.onInterstitialFailedToLoad(this, AdError.NO_FILL)
    }

    fun showAd(activity: Activity) {
        listener?.onInterstitialFailedToShow(this, AdError.NOT_AVAILABLE)
    }

    interface Listener {
        fun onInterstitialClicked(ad: InterstitialAd)
        fun onInterstitialDismissed(ad: InterstitialAd)
        fun onInterstitialFailedToLoad(ad: InterstitialAd, error: AdError)
        fun onInterstitialFailedToShow(ad: InterstitialAd, error: AdError)
        fun onInterstitialImpression(ad: InterstitialAd)
        fun onInterstitialLoaded(ad: InterstitialAd)
        fun onInterstitialShown(ad: InterstitialAd)
    }
}
