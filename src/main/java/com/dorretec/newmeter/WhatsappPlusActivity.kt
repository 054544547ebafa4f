/*
 * Runs a screen for sending a WhatsApp message to a typed number without saving a contact, with
 * the option of filling the message with the device's street address. When the premium flag is
 * off, sending is limited by a stored credit count and the screen shows ads. onCreate binds the
 * location button first, then prefFun loads premium status and credit from MyPreference and sets
 * up the banner, the send button and the rewarded ad, which all depend on those two values. The
 * location path runs from the button's permission check to getLocationFun, which registers
 * locationListener. Each fix starts a background geocoding thread, and that thread hands its
 * address to setAddressFun on the UI thread. The geocoding and banner threads and the location
 * listener are stopped in loadMainActivity and onDestroy.
 */
package com.dorretec.newmeter

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.net.URLEncoder
import java.util.Locale

class WhatsappPlusActivity : AppCompatActivity() {
    /**
     * Loaded in prefFun. When true, the banner and credit panel are hidden and a send skips the
     * credit check.
     */
    private var premiumStatus = false
    /**
     * Keeps the geocoding loop running and is cleared once an address is found. Nothing in this
     * class sets it back to true, so threads started by later fixes exit without geocoding.
     */
    var getUserLocation = true
    /**
     * In-memory copy of the stored credit. Every change is written back through pref at once.
     */
    private var creditForWhatsappStatus = 0
    /**
     * setAddressFun acts only when this is non-empty.
     */
    var addressFromGpsString = ""
    private var threadAd: Thread? = null
    /**
     * Holds the thread started by the latest location fix, which setAddressFun, loadMainActivity
     * and onDestroy interrupt.
     */
    private var onLocationThread: Thread?=null
    /**
     * Null until a load succeeds and again after the ad is dismissed. The add-credit button checks
     * this to decide whether it can show an ad.
     */
    private var mRewardedAd: RewardedAd? = null
    private var rewardedAdCallback: FullScreenContentCallback? = null
    private var rewardedVideoString=""
    private var adBtnShowInt=7

    lateinit var adView: AdView
    private var pref:MyPreference?= null
    /**
     * Set only on the two permission-granted paths. Until then onLocationChanged ignores fixes.
     */
    private var locationGranted = false

    /**
     * Registered from the main thread without a looper, so its callbacks arrive on the main
     * thread. That is why geocoding is moved to a separate thread.
     */
    private val locationListener: LocationListener = object : LocationListener {
        @SuppressLint("MissingPermission")
        override fun onLocationChanged(location: Location) {
            // Each fix starts a new thread. Because updates are requested with a 0 ms and 0 m
            // minimum, fixes can arrive often.
            if (locationGranted){
                onLocationThread =object : Thread(){
                    override fun run() {
                        try {
                            // Retries every 100 ms until an address line is found. Geocoding runs
                            // on this thread, only the found address goes to the UI thread, and any
                            // failure (no network, empty or null result) is swallowed, so the loop
                            // simply tries again on the next pass.
                            while (getUserLocation){

                                sleep(100)

                                try {
                                    // Asks for at most one address, in the Hebrew locale.
                                    val addresses = Geocoder(applicationContext, Locale("he"))
                                        .getFromLocation(location.latitude, location.longitude, 1)!!
                                    val addressLine: String = addresses[0].getAddressLine(0)

                                    // Clearing the flag here, before setAddressFun, lets the
                                    // loop exit after this pass, even when the interrupt arrives
                                    // while the thread isn't sleeping.
                                    getUserLocation=false
                                    runOnUiThread {

                                        addressFromGpsString =  addressLine
                                        setAddressFun()
                                    }
                                }catch (e:Exception){

                                }

                            }

                        }catch (e:InterruptedException){
                            // The sleep sits outside the inner try, so an interrupt during it
                            // lands here and ends the thread.
                            e.printStackTrace()
                        }
                    }
                }

                onLocationThread?.start()

            }

        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }

        override fun onProviderEnabled(provider: String) {

            // This only rebinds the location button and restarts its animation. It does not
            // request location itself.
            Toast.makeText(applicationContext,getString(R.string.lookingForYourLocation),
                Toast.LENGTH_SHORT).show()
            checkGpsPermissionFun()
        }

        override fun onProviderDisabled(provider: String) {
            Toast.makeText(applicationContext,getString(R.string.turnOnGps),
                Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Builds an anchored adaptive banner size from the ad view's width in dp.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = findViewById<AdView>(R.id.adViewWhatsapp).width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp. For example, 1080 px at density 2.75 gives 392 dp.
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whatsapp_plus)
        // Both setup calls look up views, so they must follow setContentView.
        checkGpsPermissionFun()
        prefFun()

        backFun()
    }
    /**
     * Runs at startup and again after each send, so the credit label and ads are rebuilt from the
     * freshly stored values.
     */
    private fun prefFun() {
        //shared preferences that help to save information locally
        pref = MyPreference(this)
        premiumStatus =pref!!.getPremiumPlusStatusFun()
        creditForWhatsappStatus =pref!!.getCreditForWhatsappStatusFun()
        adFun()
        sendMessageToAnuNumberFun()
        rewardedFun()
    }

    private fun adFun() {
        if (!premiumStatus) {

            // Initializes the ads SDK before the first banner request.
            MobileAds.initialize(this) {}
            val adView = AdView(this)
            adView.setAdSize(AdSize.SMART_BANNER)
            adView.adUnitId = getString(R.string.adUnitIdBanner)
            val mAdView = findViewById<AdView>(R.id.adViewWhatsapp)

            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)

            mAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {

                    // Retries immediately after a failure, with no delay.
                    mAdView.loadAd(adRequest)
                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }
            }
            // prefFun runs again after each send, so a reload thread from an earlier call is
            // stopped before its place is taken.
            threadAd?.interrupt()
            threadAd=object : Thread() {
                override fun run() {
                    try {
                        while (true){
                            // loadAd must run on the UI thread, so each reload is posted there.
                            runOnUiThread {

                                mAdView.loadAd(adRequest)

                            }
                            // Waits 30 s between reloads. An interrupt during this sleep throws,
                            // and the outer catch ends the loop.
                            sleep(30000)
                        }

                    }catch (e:Exception){

                    }


                }
            }

            threadAd?.start()
        }else{
            // With premium on, the banner is hidden and no reload thread is started.
            findViewById<AdView>(R.id.adViewWhatsapp).visibility= View.GONE
        }

    }



    /**
     * Despite its name, this does not check anything on its own. It animates the location button
     * and binds a click handler, and the permission check happens only on click.
     */
    private fun checkGpsPermissionFun() {
        findViewById<Button>(R.id.sendMyLocationBtn)?.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.zoom_in_and_out))
        findViewById<Button>(R.id.sendMyLocationBtn).setOnClickListener {
            // Hides the button and shows the progress bar while the address is being found.
            findViewById<Button>(R.id.sendMyLocationBtn).alpha=0f
            findViewById<ProgressBar>(R.id.getAddressPb).visibility = View.VISIBLE

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // The request code 123 is matched in onRequestPermissionsResult.
                    requestPermissions(arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION),
                        123
                    )
                } else {
                    locationGranted=true
                    getLocationFun()

                }
            }

        }

    }

    // The location button asks with request code 123; once granted, location is requested as when
    // the permission was already held.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A cancelled request gives an empty grantResults, and nothing happens then.
        if (requestCode == 123 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationGranted=true
            getLocationFun()
        }
    }

    //registers the listener for network location updates
    @SuppressLint("MissingPermission")
    private fun getLocationFun() {

        // With 0 ms and 0 m minimums, the network provider delivers updates as often as it can. A
        // SecurityException is swallowed, so no listener is registered in that case.
        val locationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        try {
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                0L,
                0f,
                locationListener
            )

        }catch (e: SecurityException){

        }


    }

    /**
     * Called on the UI thread from the geocoding thread. It puts a label and the address into the
     * message field and greys out the button so it can't be pressed again.
     */
    internal fun setAddressFun(){
        if (addressFromGpsString.length>0){
            findViewById<EditText>(R.id.enterMessageEt).setText(getString(R.string.address_)+" \n "+ addressFromGpsString)
            findViewById<Button>(R.id.sendMyLocationBtn)?.clearAnimation()
            findViewById<Button>(R.id.sendMyLocationBtn).alpha=0.5f
            findViewById<Button>(R.id.sendMyLocationBtn).isClickable=false
            findViewById<ProgressBar>(R.id.getAddressPb).visibility = View.GONE

            // The loop's flag is already false by now. This interrupt only cuts short a pending
            // sleep.
            onLocationThread?.interrupt()
        }



    }

    /**
     * Builds an api.whatsapp.com send link by joining the country code and number directly, then
     * opens it in WhatsApp. For example, code "44" and number "700" give phone=44700, and the
     * message "a b" is URL-encoded as "a+b".
     */
    private fun sendMessageToAnuNumberFun() {

        findViewById<Button>(R.id.sendWhatsappMeesageBtn).setOnClickListener {


            val anuNumberSt =findViewById<EditText>(R.id.phoneNumberEt).text.toString()
            val countryCode =findViewById<EditText>(R.id.countryCodeEt).text.toString()
            val messageSt =findViewById<EditText>(R.id.enterMessageEt).text.toString()

            try {
                val pm = this.packageManager
                val sendIntent = Intent(Intent.ACTION_VIEW)
                val url =
                    "https://api.whatsapp.com/send?phone=" + countryCode + anuNumberSt + "&text=" +
                            URLEncoder.encode(messageSt, "UTF-8")
                // Pinning the package means resolveActivity returns null when WhatsApp is not
                // installed, which sends the flow to the store branch.
                sendIntent.setPackage("com.whatsapp")
                sendIntent.data = Uri.parse(url)

                if (sendIntent.resolveActivity(pm) != null) {
                    // The number is checked only after WhatsApp is found, so an empty number shows
                    // a toast and sends nothing.
                    if(anuNumberSt!=""){
                        // Blocks non-premium users whose credit is 0 or below. Premium users
                        // always go through.
                        if (!premiumStatus && creditForWhatsappStatus<=0){

                            val toast = Toast.makeText(this,
                                "\u05dc\u05e9\u05d9\u05de\u05d5\u05e9 \u05d1\u05e4\u05d5\u05e0\u05e7\u05e6\u05d9\u05ea \u05e9\u05dc\u05d9\u05d7\u05ea \u05d5\u05d5\u05d0\u05d8\u05e1\u05d0\u05e4 \u05e0\u05d3\u05e8\u05e9 \u05e7\u05e8\u05d3\u05d9\u05d8\u05d9\u05dd \u05d0\u05d5 \u05d7\u05e9\u05d1\u05d5\u05df \u05e4\u05dc\u05d8\u05d9\u05e0\u05d5\u05dd,\n \u05e0\u05d9\u05ea\u05df \u05dc\u05e7\u05d1\u05dc \u05e7\u05e8\u05d3\u05d9\u05d8\u05d9\u05dd \u05d1\u05d7\u05d9\u05e0\u05dd \u05d1\u05dc\u05d9\u05d7\u05e6\u05d4 \u05e2\u05dc \u05db\u05e4\u05ea\u05d5\u05e8 \u05e7\u05e8\u05d3\u05d9\u05d8\u05d9\u05dd \u05d1\u05d7\u05d9\u05e0\u05dd",
                                Toast.LENGTH_LONG)
                            toast.setGravity(0, 0, 0)
                            toast.show()

                        }else{
                            try {
                                // The credit is lowered and saved before WhatsApp opens. Then
                                // prefFun rereads it and redraws the credit panel with the new
                                // count.
                                creditForWhatsappStatus--
                                pref!!.setCreditForWhatsappStatusFun(creditForWhatsappStatus)
                                startActivity(sendIntent)
                                prefFun()

                            }catch (e:Exception){
                                e.printStackTrace()
                            }

                        }

                    }else{
                        Toast.makeText(this.applicationContext,getString(R.string.enter_number), Toast.LENGTH_SHORT).show()

                    }



                }else {
                    try {
                        creditForWhatsappStatus--
                        pref!!.setCreditForWhatsappStatusFun(creditForWhatsappStatus)
                        val myIntent = Intent(Intent.ACTION_VIEW)
                        myIntent.data = Uri.parse("market://details?id=com.whatsapp")
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(myIntent)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }


                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun backFun() {

        // The back icon leaves the screen the same way as the system back button.
        findViewById<ImageView>(R.id.WhatsappPlusBackIv).setOnClickListener {

            loadMainActivity()

        }
    }

    override fun onBackPressed() {
        // super already finishes the activity. loadMainActivity adds the thread interrupts and the
        // slide transition.
        super.onBackPressed()
        loadMainActivity()
    }

    /**
     * Interrupts both threads before finishing. overridePendingTransition has to follow finish to
     * replace the closing animation.
     */
    private fun loadMainActivity(){
        onLocationThread?.interrupt()

        threadAd?.interrupt()
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        // However the screen closes (back, rotation, the system), its threads stop and the location
        // listener is removed, so nothing keeps it alive.
        onLocationThread?.interrupt()
        threadAd?.interrupt()
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager?)?.removeUpdates(locationListener)
        super.onDestroy()
    }

    /**
     * For non-premium users, shows the credit count and loads a rewarded ad. The add-credit button
     * appears only below 2 credits, so 1 shows it and 2 hides it.
     */
    private fun rewardedFun() {
        if (!premiumStatus){


            findViewById<TextView>(R.id.wCredit_count_tv).text = creditForWhatsappStatus.toString()+
                    " "+getString(R.string.credit)
            findViewById<ConstraintLayout>(R.id.wCreditCl).visibility = View.VISIBLE
            if (creditForWhatsappStatus<2){
                findViewById<Button>(R.id.wAddCreditBtn).visibility = View.VISIBLE

            }else{
                findViewById<Button>(R.id.wAddCreditBtn).visibility = View.GONE

            }

            MobileAds.initialize(this) {}
            val adRequest = AdRequest.Builder().build()

            RewardedAd.load(this,getString(R.string.adUnitIdRewarded), adRequest, object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    println("dd adError?.message")
                    mRewardedAd = null
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    println("dd Ad was loaded.")
                    mRewardedAd = rewardedAd
                    // The ad arrives after rewardedAdCallback is set below, so it is attached here.
                    mRewardedAd?.fullScreenContentCallback = rewardedAdCallback
                }
            })

            rewardedAdCallback = object: FullScreenContentCallback() {
                override fun onAdShowedFullScreenContent() {
                    println("dd Ad was shown.")
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    println("dd Ad failed to show.")
                }

                override fun onAdDismissedFullScreenContent() {
                    println("dd Ad was dismissed.")
                    // Clearing the ad stops a used one from being shown twice. A new ad loads only
                    // when rewardedFun runs again.
                    mRewardedAd = null
                }
            }
        }else{
            findViewById<ConstraintLayout>(R.id.wCreditCl).visibility = View.GONE

        }

        // Bound for premium users too, although the panel holding the button is hidden for them.
        findViewById<Button>(R.id.wAddCreditBtn).setOnClickListener {

            if (mRewardedAd != null) {

                mRewardedAd?.show(this) { rewardItem ->
                    println("dd User earned the reward.")
                    findViewById<Button>(R.id.wAddCreditBtn).visibility = View.GONE
                    findViewById<TextView>(R.id.wExplainCreditTv).visibility = View.GONE
                    // Each reward adds 4 credits, so 1 becomes 5. The value is saved and then read
                    // back from pref.
                    creditForWhatsappStatus+=4
                    pref!!.setCreditForWhatsappStatusFun(creditForWhatsappStatus)
                    creditForWhatsappStatus =pref!!.getCreditForWhatsappStatusFun()
                    findViewById<TextView>(R.id.wCredit_count_tv).text = creditForWhatsappStatus.toString()+
                            " "+getString(R.string.credit)

                    // Starts a fresh copy of this screen so all views reflect the new credit, and
                    // finishes this one, whose onDestroy stops its threads.
                    val intent = Intent(applicationContext,WhatsappPlusActivity::class.java)
                    // The intent is built from the application context, so it carries the new-task
                    // flag.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                    //reload action
                    overridePendingTransition(R.anim.slide_in_right, R.anim.empty)

                }
            } else {
                println("dd The rewarded ad wasn't ready yet.")
                // No ad is loaded yet, so the explanation text is shown instead.
                findViewById<TextView>(R.id.wExplainCreditTv).visibility = View.VISIBLE

            }

        }
    }
}
