// Stand-in for the ad network's SDK, which no registry here serves: it never has an ad to give,
// so the banner stays an empty view.
package com.wortise.ads.banner

import android.content.Context
import android.widget.FrameLayout
import com.wortise.ads.AdSize

class BannerAd(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    private var adSize: AdSize? = null

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd() {}
}
