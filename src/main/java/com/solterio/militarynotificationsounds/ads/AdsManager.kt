/*
 * Shows banner and interstitial ads: loadBanner fills a given layout, while loadInterstitial keeps
 * one loaded interstitial in mInterstitialAd for showInterstitial. Each showInterstitial call
 * stores its continuation in adsCallback, which runs at once or after the shown ad is dismissed or
 * fails to show. Those two outcomes reset counter and load the next ad.
 */
package com.solterio.militarynotificationsounds.ads

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import com.wortise.ads.AdError
import com.wortise.ads.AdSize
import com.wortise.ads.banner.BannerAd
import com.wortise.ads.interstitial.InterstitialAd

object AdsManager {
    private var mInterstitialAd : InterstitialAd? = null
    /**
     * Counts showInterstitial calls since the last shown ad; only the dismiss and show-failure
     * listeners reset it to 0.
     */
    var counter = 0
    lateinit var adsCallback : () -> Unit

    interface AdsCallBack{
        fun onClosed()
    }

    fun loadBanner(activity: Activity,linearLayout: LinearLayout){

        val bannerAd = BannerAd(activity)

        val adSize = AdSize.getAnchoredAdaptiveBannerAdSize(linearLayout)
        bannerAd.setAdSize(adSize)
        bannerAd.adUnitId = Constant.wortiseBannerId

        linearLayout.gravity = Gravity.CENTER


        linearLayout.addView(bannerAd)
        bannerAd.loadAd()
    }

    fun loadInterstitial(activity: Activity){
        val interstitialAd = InterstitialAd(
            activity,
            Constant.wortiseInterstitialId
        )

        interstitialAd.listener = object : InterstitialAd.Listener {
            override fun onInterstitialClicked(ad: InterstitialAd) {
            }

            override fun onInterstitialDismissed(ad: InterstitialAd) {
                // The stored callback runs before the reload, so the caller goes on without
                // waiting for the next ad.
                adsCallback()
                counter = 0
                loadInterstitial(activity)
            }

            override fun onInterstitialFailedToLoad(ad: InterstitialAd, error: AdError) {
            }

            override fun onInterstitialFailedToShow(ad: InterstitialAd, error: AdError) {
                adsCallback()
                counter = 0
                loadInterstitial(activity)
            }

            override fun onInterstitialImpression(ad: InterstitialAd) {
            }

            override fun onInterstitialLoaded(ad: InterstitialAd) {
            }

            override fun onInterstitialShown(ad: InterstitialAd) {
            }
        }

        interstitialAd.loadAd()
        mInterstitialAd = interstitialAd
    }

    fun showInterstitial(activity: Activity,callback :()->Unit) {
        this.adsCallback = callback
        counter++

        if(counter >= Constant.displayCounter){
            if(mInterstitialAd?.isAvailable == true){
                mInterstitialAd?.showAd(activity)
            }else{
                adsCallback()
                loadInterstitial(activity)
            }
        }else{
            adsCallback()
        }
    }
}
