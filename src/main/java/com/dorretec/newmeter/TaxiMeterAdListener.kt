/*
 * Ad listener whose callbacks are all empty, so loads, failures, opens, clicks and closes get no
 * response.
 */
package com.dorretec.newmeter

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class TaxiMeterAdListener : AdListener() {
    override fun onAdLoaded() {
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
    }

    override fun onAdOpened() {
    }

    override fun onAdClicked() {
    }

    override fun onAdClosed() {
    }
}
