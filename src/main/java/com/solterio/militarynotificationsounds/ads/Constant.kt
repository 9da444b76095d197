/*
 * Compile-time ad unit IDs and limits; AdsManager reads the banner and interstitial IDs and
 * displayCounter, the call count at which showInterstitial may show an ad.
 */
package com.solterio.militarynotificationsounds.ads

object Constant {

    const val testAdsEnabled = false
    const val displayCounter = 3

    const val wortiseAppId = "YOUR_WORTISE_APP_ID"

    const val wortiseAppOpenId = "YOUR_WORTISE_APP_OPEN_ID"
    const val wortiseBannerId = "YOUR_WORTISE_BANNER_ID"
    const val wortiseInterstitialId = "YOUR_WORTISE_INTERSTITIAL_ID"

    const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"

    const val PRIVACY_POLICY = "https://publisher.example/2022/11/privacy-policy-of-applications.html"
}
