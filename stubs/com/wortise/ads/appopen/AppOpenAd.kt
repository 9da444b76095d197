// Stand-in for the ad network's SDK, which no registry here serves: it never has an ad to give,
// so every load fails and nothing is ever available to show.
package com.wortise.ads.appopen

import android.app.Activity
import android.content.Context
import com.wortise.ads.AdError

class AppOpenAd(val context: Context, val adUnitId: String) {
    var listener: Listener? = null
    val isAvailable: Boolean get() = false

    fun loadAd() {
        listener?.onAppOpenFailedToLoad(this, AdError.NO_FILL)
    }

    fun showAd(activity: Activity) {
        listener?.onAppOpenFailedToShow(this, AdError.NOT_AVAILABLE)
    }

    interface Listener {
        fun onAppOpenClicked(ad: AppOpenAd)
        fun onAppOpenDismissed(ad: AppOpenAd)
        fun onAppOpenFailedToLoad(ad: AppOpenAd, error: AdError)
        fun onAppOpenFailedToShow(ad: AppOpenAd, error: AdError)
        fun onAppOpenImpression(ad: AppOpenAd)
        fun onAppOpenLoaded(ad: AppOpenAd)
        fun onAppOpenShown(ad: AppOpenAd)
    }
}
