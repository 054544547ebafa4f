/*
 * Shows a fare explanation table for either the new or the old meter, lets the user toggle between
 * them, and shows a banner ad to non-premium users. onCreate reads the requested meter from the
 * intent, draws the new-meter texts, installs the toggle listener and, if the old meter was asked
 * for, clicks the toggle once. The click does nothing until the listener exists, so this order
 * matters. The toggle and textChangeOldOrNew share the oldMeterSelected flag, and the table is
 * rewritten from it. For non-premium users a background thread reloads the ad every 30 seconds
 * until a back path or onDestroy interrupts it.
 */
package com.dorretec.newmeter

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

class ExplanFareActivity : AppCompatActivity() {



    /**
     * Holds the ad reload thread. It stays null for premium users, so every interrupt uses a safe
     * call.
     */
    private var threadAd: Thread? = null
    private var pref: MyPreference? = null
    /**
     * Stays false until prefFun reads the stored value, so adsFun must run after that read.
     */
    private var premiumStatus = false
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explan_fare)
        loadDataFun()
        textChangeOldOrNew()
        meterSwitch()
        // A caller that asks for the old meter gets it shown, as a tap on the switch would.
        if (oldMeterExplain) findViewById<Button>(R.id.switchMeterExplaneBtn).performClick()
        backFun()
        prefFun()

    }//onCreate


    /**
     * loadDataFun overwrites this from the intent before it is read. True means the screen opens
     * on the old meter.
     */
    private var oldMeterExplain = true
    private fun prefFun() {
        pref = MyPreference(this)
        premiumStatus = pref!!.getPremiumStatusFun()
        adsFun()
    }
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        var adWidthPixels = findViewById<AdView>(R.id.adViewExplain).width.toFloat()
        // The width is 0 when the view has not been laid out yet, so the full screen width in
        // pixels is used instead.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }
        // Adaptive banners take their width in dp, so pixels are divided by the density. Example:
        // 1080 px / 2.75 = 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * False means the new meter table is shown. Only the switch button's listener changes it.
     */
    private var oldMeterSelected = false
    lateinit var adView: AdView
    private fun meterSwitch() {
        findViewById<Button>(R.id.switchMeterExplaneBtn).setOnClickListener {
            // The button label names the meter not shown, so a tap can switch to it. The title
            // names the meter shown.
            if (oldMeterSelected) {
                oldMeterSelected = false
                findViewById<Button>(R.id.switchMeterExplaneBtn).text = getString(R.string.old_meter_switch)
                findViewById<TextView>(R.id.meterExplanTv).text = getString(R.string.futer_meter)
                textChangeOldOrNew()
            } else {
                oldMeterSelected = true
                findViewById<Button>(R.id.switchMeterExplaneBtn).text = getString(R.string.new_meter_switch)
                findViewById<TextView>(R.id.meterExplanTv).text = getString(R.string.old_meter)
                textChangeOldOrNew()
            }
        }
    }


    private fun loadDataFun() {
        val extras = intent.extras
        // When the extras exist but the key is absent, getBoolean returns false, so the new meter
        // is shown.
        oldMeterExplain = extras?.getBoolean("oldMeterExplan")!!
    }

    private fun textChangeOldOrNew() {
        // The old meter uses its own time ranges and hides the third table and two rows. The new
        // meter branch restores these with its own ranges.
        if (oldMeterSelected) {
            findViewById<TableLayout>(R.id.fair3TL).visibility = View.GONE
            findViewById<TextView>(R.id.explanFair1TextView2).text = getString(R.string._05_30_21_00)
            findViewById<TextView>(R.id.explanFair1TextView3).text = getString(R.string._05_30_17_00)
            findViewById<TextView>(R.id.explanFair2TextView).text = getString(R.string._21_00_05_30)
            findViewById<TextView>(R.id.explanFair2TextView2).text = getString(R.string._friday_to_saturday)
            findViewById<TextView>(R.id.explanFair2TextView3).visibility = View.GONE
            findViewById<TextView>(R.id.explanFair2TextView4).visibility = View.GONE
        } else {
            // Views hidden by the old meter branch must be made visible again here, or switching
            // back would leave them gone.
            findViewById<TableLayout>(R.id.fair3TL).visibility = View.VISIBLE
            findViewById<TextView>(R.id.explanFair1TextView2).text =
                getString(R.string._06_00_21_00)
            findViewById<TextView>(R.id.explanFair1TextView3).text =
                getString(R.string._06_00_16_00)
            findViewById<TextView>(R.id.explanFair2TextView).text =
                getString(R.string._21_01_05_59)
            findViewById<TextView>(R.id.explanFair2TextView2).text =
                getString(R.string._21_01_23_00)
            findViewById<TextView>(R.id.explanFair2TextView3).visibility =
                View.VISIBLE
            findViewById<TextView>(R.id.explanFair2TextView4).visibility =
                View.VISIBLE
        }
    }
    private fun adsFun() {
        // Only non-premium users get ads. For premium users the layout's ad view is set to GONE,
        // so it takes no space.
        if (!premiumStatus) {
            MobileAds.initialize(this) { }
            val adView = AdView(this)
            adView.setAdSize(AdSize.SMART_BANNER)
            adView.adUnitId = getString(R.string.adUnitIdBanner)
            val adViewExplain = findViewById<AdView>(R.id.adViewExplain)
            val adRequest = AdRequest.Builder().build()
            // The ad view from the layout is the one loaded, and the same request object is reused
            // for every reload.
            adViewExplain.loadAd(adRequest)
            adViewExplain.setAdListener(object : AdListener() {
                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    adViewExplain.loadAd(adRequest)
                }

                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                override fun onAdOpened() {
                    // Code to be executed when the ad is displayed.
                }
            })
            threadAd = object : Thread() {
                override fun run() {
                    try {
                        while (true) {
                            // The ad view must be touched on the UI thread, so the loop only posts
                            // the load and does its sleeping off the main thread.
                            this@ExplanFareActivity.runOnUiThread {
                                adViewExplain.loadAd(
                                    adRequest
                                )
                            }
                            // Waits 30000 ms, which is 30 s, between reloads. interrupt() makes
                            // sleep throw, the catch swallows the exception, and the thread ends.
                            sleep(30000)
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            threadAd!!.start()
        } else {
            findViewById<AdView>(R.id.adViewExplain).visibility = View.GONE
        }
    }

    private fun backFun() {
        findViewById<ImageView>(R.id.backImageView2).setOnClickListener {
            // Stops the reload thread before closing, so it does not keep posting loads to a
            // finished activity.
            threadAd?.interrupt()
            finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The system back key skips the back image listener, so the thread is stopped here too,
        // and the slide animation replaces the default transition.
        threadAd?.interrupt()
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        // Covers exits that neither back handler sees, such as the system destroying the activity.
        threadAd?.interrupt()
        super.onDestroy()
    }
    }
