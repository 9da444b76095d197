/*
 * Shows an app-open ad while the splash layout is up, then moves on to MainActivity and finishes
 * the splash. Before that it asks AdsManager to load an interstitial for later screens. The ad
 * listener drives navigation: a load failure, a show failure or a dismissal each start
 * MainActivity and finish this activity.
 */
package com.solterio.militarynotificationsounds.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.solterio.militarynotificationsounds.MainActivity
import com.solterio.militarynotificationsounds.R
import com.solterio.militarynotificationsounds.ads.AdsManager
import com.wortise.ads.AdError
import com.wortise.ads.appopen.AppOpenAd

class SplashActivity : AppCompatActivity() {

    private var mAppOpenAd: AppOpenAd? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AdsManager.loadInterstitial(this)
        val ad = AppOpenAd(this, "YOUR_APP_OPEN_AD_UNIT_ID")
        ad.listener = object : AppOpenAd.Listener {

            // WHEN THE AD FINISHES LOADING
            override fun onAppOpenLoaded(ad: AppOpenAd) {
                // Only a loaded ad that reports itself available is shown, and navigation then
                // waits for the dismissal or show-failure callback.
                if (ad.isAvailable) ad.showAd(this@SplashActivity)
            }

            // WHEN THE AD COULD NOT LOAD
            override fun onAppOpenFailedToLoad(ad: AppOpenAd, error: AdError) {
                // Going straight to the main screen here keeps the app usable when no ad can be
                // fetched.
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }

            override fun onAppOpenClicked(ad: AppOpenAd) {}
            override fun onAppOpenDismissed(ad: AppOpenAd) {
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }

            override fun onAppOpenFailedToShow(ad: AppOpenAd, error: AdError) {

                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                finish()
            }

            override fun onAppOpenImpression(ad: AppOpenAd) {}
            override fun onAppOpenShown(ad: AppOpenAd) {}
        }
        ad.loadAd()
        mAppOpenAd=ad
        Handler(Looper.myLooper()!!).postDelayed({
        }, 3000)
    }


}
