/*
 * Keeps a banner retrying: when a load fails it asks the given AdView to load the same request
 * again, and ignores all other ad events.
 */
package com.dorretec.newmeter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

class PlacesAdListener(private val placesAdView: AdView, private val adRequest: AdRequest) : AdListener() {
    override fun onAdLoaded() {
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // No delay or retry limit: each failure starts another load at once.
        placesAdView.loadAd(adRequest)
    }

    override fun onAdOpened() {
    }

    override fun onAdClicked() {
    }

    override fun onAdClosed() {
    }
}
