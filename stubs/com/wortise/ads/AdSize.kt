// Stand-in for the ad network's SDK, which no registry here serves: it never has an ad to give.
package com.wortise.ads

import android.view.View

/** A banner's size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        /** As wide as the container and a standard banner's 50 dp high. */
        @JvmStatic
        fun getAnchoredAdaptiveBannerAdSize(container: View): AdSize {
            val density = container.resources.displayMetrics.density
            return AdSize((container.width / density).toInt(), 50)
        }
    }
}
