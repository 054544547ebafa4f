/*
 * Runs a taxi fare meter screen: it follows the GPS position, adds a price step to the on-screen
 * meter each time a distance threshold is passed while moving, and adds a time step at intervals
 * while the car is stopped. Background threads share state through fields. The day-and-time thread
 * sets fair1/fair2 and the step price, a poller starts the time thread once both flags exist, and
 * UserThreadClass compares the fixes the location listener stores. The meter TextView holds the
 * running price, and every step reads it, adds to it and writes it back on the UI thread.
 * Finishing the trip adds the extras to the meter for the final price, and the loops stop once
 * _meterWork turns false.
 */
package com.dorretec.newmeter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class OldMeterActivity : AppCompatActivity() {
    /**
     * Thread handles are kept so loadMainActivity, onDestroy and timeAddFun can interrupt them; a
     * null handle means that thread was never started.
     */
    private var threadAd: Thread? = null
    private var checkFairIsNotNullThread: Thread? = null
    private var timeThread: Thread? = null
    private var checkFairThread: Thread? = null
    private var dayAndTimeThread: Thread? = null

    /**
     * Holds the meter value read at the latest distance step; it starts from the meter's layout
     * text in loadDataFun, which must parse as a number or onCreate throws.
     */
    private var tempPriceFromMeterTextView: Double = 0.0
    /**
     * Holds the meter value written by the previous distance step, compared with
     * tempPriceFromMeterTextView before the next step adds _kmPrice.
     */
    private var tempPriceFromMeterTextViewOld: Double = 0.0

    //params
    private var _soundStatus: Boolean = true; private var premiumStatus: Boolean = false
    /**
     * startMeterPrice is referenced only in finishTripFun's empty-meter branch; _order,
     * baggaePrice, _airPort and _extraPassenger are the amounts written into the extras rows and
     * shown in the summary.
     */
    private val startMeterPrice: Double = 12.4; private var _order: Double = 5.2
    private var baggaePrice: Double = 4.4; private var _airPort: Double = 5.0
    /**
     * priceJump is copied into both timePrice and _kmPrice by the day-and-time thread, so a time
     * step and a distance step add the same amount, 0.3 with these values.
     */
    private val _extraPassenger: Double = 5.0; private var priceJump: Double = 0.3

    //main start variables
    private var tripStart: Boolean = true
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the location answer.
     */
    private var _accessLocation: Int = 123
    /**
     * Run flag checked by every loop; this class sets it false on finish, back, close and destroy
     * and never sets it true again, so a stopped meter needs a new activity.
     */
    private var _meterWork: Boolean = true
    private lateinit var _geocode: Geocoder
    /**
     * Set by the location listener from speed; distance steps need it false and time steps need it
     * true.
     */
    private var taxiStoop: Boolean = true
    /**
     * True until the first price step; while true the larger first-jump threshold applies, and a
     * time step also clears it, so later distance steps use the second or third threshold.
     */
    private var firstJumpin: Boolean = true
    private var _priceUpdating: String? = null

    //fairs variables
    private var fair1: Boolean? = null
    private var fair2: Boolean? = null

    //fair params jumps and timer add price
    private var fair1FirstJump: Int = 538
    private var fair1SecondJump: Int = 78
    private var fair1TheredJump: Int = 65
    private var fair2FirstJump: Int = 148
    private var fair2SecondJump: Int = 62
    private var fair2TheredJump: Int = 52
    /**
     * Wait in milliseconds before the first time step: 70000 under fair1, 35000 under fair2. After
     * the first wait both become 11000 and 9000 for every later step.
     */
    private var sleepTimeFair1: Long = 70000
    private var sleepTimeFair2: Long = 35000

    //location variables
    var locationManager: LocationManager? = null
    /**
     * Speed in km/h, derived in the listener from the m/s value truncated to a whole number.
     */
    private var taxiSpeed: Int = 0

    private var firstTimeRun: Boolean = true
    private var secondJumping: Boolean = false

    /**
     * Values captured when the trip is finished and shown in the summary table; _distFinal is the
     * total metres counted since the start and is never reset.
     */
    private var _finalMeter: Double = 0.0; private var _finalOrder: Double = 0.0
    private var _finalBaggage: Double = 0.0; private var _finalAirPort: Double = 0.0
    private var _finaExtraPassnger: Double = 0.0; private var _finalTripTime: Long = 0
    private var _finalTripTimeInMin: Long = 0; private var _finalPrice: Double = 0.0
    private var _distFinal: Double = 0.0; private var address1: String? = null; private var address2: String? = null

    //calc variables
    private var _price: Double = 0.0; private var timePrice: Double = 0.0
    private var _dist: Double = 0.0; private var _distCalculator: Double = 0.0
    private var _kmPrice: Double = 0.0; private var _baggageTotalPrice: Double = 0.0
    /**
     * Number of bags; the baggage total is this count times baggaePrice.
     */
    private var _baggageInt: Int = 0

    //dayandtime variables
    private val _sdf: SimpleDateFormat = SimpleDateFormat("HH:mm")
    private val sdfDay: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")

    /**
     * Placeholders replaced with parsed boundary times at the start of the day-and-time thread,
     * before its first comparison.
     */
    private var time0529: Date = Calendar.getInstance().time; private var time0530: Date = Calendar.getInstance().time
    private var time1659: Date = Calendar.getInstance().time; private var time1700: Date = Calendar.getInstance().time
    private var time2059: Date = Calendar.getInstance().time; private var time2100: Date = Calendar.getInstance().time
    private var time2359: Date = Calendar.getInstance().time; private var time0000: Date = Calendar.getInstance().time
    /**
     * 1 until the first move of 10 m is seen; that move only sets the reference point and start
     * address and is not charged.
     */
    private var _firstDontCount: Int = 1

    //object
    private var _click: MediaPlayer? = null
    private var _errorMideaPlayer: MediaPlayer? = null; private var _bell: MediaPlayer? = null

    /**
     * _loc2 is the point the last counted distance was measured to; _userLocation is the latest
     * fix stored by the listener; _oldLocation is the last fix UserThreadClass has handled.
     */
    private lateinit var _loc2: Location
    private lateinit var _userLocation: Location
    private lateinit var _oldLocation: Location

    //object pereferens
    private lateinit var pref: MyPreference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_old_meter)
        // The screen stays on while this activity is shown so the meter stays visible during the
        // trip.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // loadDataFun must run before soundFun, because it loads the _soundStatus that soundFun
        // reads.
        loadDataFun()
        soundFun()
        // Starts location updates now or after the permission answer; the threads started below
        // keep running whether or not permission is granted.
        checkGpsPermissionFun()
        dayAndTimeOfTheWeekFun()
        closeMeterActivityFun()
        orderCheckBoxFun()
        baggageExtraFun()
        airPortCheckBoxFun()
        extraPassngerFun()
        timeCalculatorFun()
        finishTripFun()
        checkFairIsNotNull()
        hideShowMeter()
    }

    override fun onPause() {
        super.onPause()
        // GPS updates stop while the screen is not in front; the threads keep running and act on
        // the last stored fix. Errors are printed and ignored.
        try {
            if (locationManager != null)
                locationManager!!.removeUpdates(userLocatinListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // The updates removed in onPause start again while the meter works.
        try {
            if (locationManager != null && _meterWork)
                locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3, 3f, userLocatinListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called only after location permission is confirmed; loadMainActivity is its only stopping
     * point. Start failures are printed and ignored.
     */
    private fun startLocationServiceFun() {
        val intent = Intent(this, LocationService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun stopLocationServiceFun() {
        val intent = Intent(this, LocationService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            stopService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shared by finishTripFun and loadMainActivity; removes only the listener currently held in
     * userLocatinListener.
     */
    private fun stopLocationFun(){
        try {
            if (locationManager != null)
                locationManager!!.removeUpdates(userLocatinListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun hideShowMeter() {

        // The table is made transparent rather than removed, so the layout keeps its size while
        // the running text and progress bar show that the meter is still counting.
        findViewById<Switch>(R.id.hideOldMeterSwitch).setOnClickListener {
            if (findViewById<Switch>(R.id.hideOldMeterSwitch).isChecked){
                findViewById<TableLayout>(R.id.tableLayoutOldMeter).alpha = 0F

                findViewById<TextView>(R.id.meterRunningTv).visibility = VISIBLE
                findViewById<ProgressBar>(R.id.oldMeterPb).visibility = VISIBLE

            }else{
                findViewById<TableLayout>(R.id.tableLayoutOldMeter).alpha = 1F

                findViewById<TextView>(R.id.meterRunningTv).visibility = GONE
                findViewById<ProgressBar>(R.id.oldMeterPb).visibility = GONE

            }

        }

    }

    private fun loadDataFun() {

        //check variables and sound status
        pref = MyPreference(this)
        _soundStatus = pref.getSoundStatusFun()
        premiumStatus = pref.getPremiumStatusFun()

        // Ads are loaded and the remove-ads button shown only for users without premium status.
        if (!premiumStatus) {

            adsFun()
            findViewById<Button>(R.id.noAdOldBtn).visibility = VISIBLE
            findViewById<AdView>(R.id.my_template_Old).visibility = VISIBLE

        } else {

            findViewById<Button>(R.id.noAdOldBtn).visibility = GONE
            findViewById<AdView>(R.id.my_template_Old).visibility = GONE
        }

        //remove 1 baggage button gone
        findViewById<Button>(R.id.meterRemoveBaggageBtn).alpha = 0F

        //meter more info baggage disable
        findViewById<TextView>(R.id.extraBaggageExplanTextViewOldMeter).visibility = GONE

        //trip dist view show
        findViewById<TextView>(R.id.tripDistTextViewOldMeter).text = getString(R.string.trip_dist) +
                " " + Math.rint(_distFinal * 100 / 100) / 1000

        //no gps alert gone
        findViewById<TextView>(R.id.noGpsAlertOldTv).visibility = GONE

        //all extra view gone and remove baggage button disabled
        findViewById<TableLayout>(R.id.finshTripTableLayoutOldMeter).visibility = GONE
        findViewById<TableRow>(R.id.airPortTableRowOldMeter).visibility = GONE
        findViewById<TableRow>(R.id.extraPassngerTableRowOldMeter).visibility = GONE
        findViewById<TableRow>(R.id.orderTableRowOldMeter).visibility = GONE
        findViewById<Button>(R.id.meterRemoveBaggageBtn).isEnabled = false

        // Both temps are seeded from the meter's starting text, so the first price step compares
        // equal values.
        tempPriceFromMeterTextView = findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().toDouble()
        tempPriceFromMeterTextViewOld = findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().toDouble()
    }

    private fun soundFun() {

        //check if sound status true or false
        if (_soundStatus) {
            _click = MediaPlayer.create(this, R.raw.no_sound)
            _errorMideaPlayer = MediaPlayer.create(this, R.raw.no_sound)
            _bell = MediaPlayer.create(this, R.raw.bell)
        } else {
            _click = MediaPlayer.create(this, R.raw.no_sound)
            _errorMideaPlayer = MediaPlayer.create(this, R.raw.no_sound)
            _bell = MediaPlayer.create(this, R.raw.no_sound)
        }
    }

    private fun adsFun() {
        // The completion callback is empty, so loading ads does not wait for initialisation.
        MobileAds.initialize(this) {  }

        //old meter ads
        val mAdView = AdView(this)
        mAdView.setAdSize(AdSize.SMART_BANNER)
        mAdView.setAdUnitId(getString(R.string.adUnitIdBanner))
        val my_template_Old = findViewById<AdView>(R.id.my_template_Old)
        val adRequest = AdRequest.Builder().build()
        // The banner in the layout is the view that loads ads; its request is reused for every
        // retry and reload.
        my_template_Old.loadAd(adRequest)

        my_template_Old.adListener = object : AdListener() {
            override fun onAdLoaded(){
            }
            override fun onAdFailedToLoad(errorCode : LoadAdError) {
                // A failed load is retried at once with the same request, and each retry that
                // fails triggers another.
                my_template_Old.loadAd(adRequest)
            }
            override fun onAdOpened() {
            }

            override fun onAdClicked() {
            }

            override fun onAdClosed() {
            }
        }
        // Reloads the banner every 30 s. The loop ends only when loadMainActivity or onDestroy
        // interrupts its sleep.
        threadAd= object : Thread() {
            override fun run() {
                try {
                    while (true) {
                        // loadAd touches a view, so each reload is posted to the UI thread while
                        // the background thread only sleeps.
                        runOnUiThread {

                            my_template_Old.loadAd(adRequest)
                        }
                        sleep(30000) //30 seconds
                    }
                } catch (e: Exception) {
                }
            }
        }
        threadAd!!.start()


        findViewById<Button>(R.id.noAdOldBtn).setOnClickListener {

            // Opens the premium screen as a new task; this screen stays open beneath it.
            val intent = Intent(this, PremiumActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.startActivity(intent)
        }

    }

    //checking permission to get location if we dont have them we get from user if we have skip to get location
    private fun checkGpsPermissionFun() {
        // Below Android M, location permission is granted at install, so only the listener is
        // started and the location service is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(
                    arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION),
                    _accessLocation
                )
                // The answer arrives in onRequestPermissionsResult, which starts location or
                // closes the screen.
                return
            }else{
                getUserLocationFun()
                startLocationServiceFun()
                return
            }
        }
        getUserLocationFun()
    }

    /**
     * Built at construction, so its init block gives _userLocation a (0,0) value before any code
     * reads that lateinit field.
     */
    var userLocatinListener = UserlocationListenerClass()
    /**
     * Each call creates a new listener. removeUpdates in onPause and stopLocationFun only removes
     * the latest one, so it is called once per screen.
     */
    fun getUserLocationFun() {

        //set object of userlimtinLisener
         userLocatinListener =
            UserlocationListenerClass()
        /* get access to location service */
        locationManager =
            this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        /* request gps updates if the location manager is available */
        if (locationManager != null) {
            // Callers reach here only after permission is confirmed or below Android M, where
            // requestLocationUpdates needs no runtime grant.
            locationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                3,  /* 3 milliseconds */
                3f,  /* 3 meter */
                userLocatinListener
            )
        }
        // The distance thread reads _userLocation, which the listener just reset, so its reference
        // point _loc2 starts at (0,0).
        val userThrerad = UserThreadClass()
        userThrerad.start()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == _accessLocation) {
            // An empty result array comes from a cancelled request and, like a denial, closes the
            // meter.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocationFun()
                startLocationServiceFun()
            } else {
                loadMainActivity()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun finishTripFun() {

        findViewById<Button>(R.id.finishTripButtonOldMeter).setOnClickListener {
            // The bell plays the real sound only when sound is on; otherwise it plays the no_sound
            // resource.
            _bell?.start()

            // Clearing _meterWork ends the location, time, fair and poller loops at their next
            // check; the time thread is interrupted so a sleeping one adds no last charge.
            _meterWork = false
            // The time thread is interrupted so that it does not add a late charge to the final
            // price.
            timeThread?.interrupt()
            //final meter value report
            if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                // A parse failure is printed and leaves _finalMeter at its previous value, 0.0
                // unless set before.
                try {
                    _finalMeter =
                        findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                            .toDouble()

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                startMeterPrice
            }
            //final order calculate
            _finalOrder =
                if (findViewById<TextView>(R.id.extraorderTextViewOldMeter).text.toString().isNotEmpty()) {
                    findViewById<TextView>(R.id.extraorderTextViewOldMeter).text.toString()
                        .toDouble()
            } else 0.0
            //final baggage calculate
            _finalBaggage =
                if (findViewById<TextView>(R.id.extraBaggageTextViewOldMeter).text.toString()
                    .isNotEmpty()
            ) findViewById<TextView>(R.id.extraBaggageTextViewOldMeter).text.toString()
                .toDouble()
            else
                0.0
            //final airport calculate
            _finalAirPort =
                if (findViewById<TextView>(R.id.airPortTextViewOldMeter).text.toString()
                    .isNotEmpty()
            ) {
                findViewById<TextView>(R.id.airPortTextViewOldMeter).text.toString().toDouble()
            } else
                0.0
            //final extra passnger calculate
            _finaExtraPassnger =
                if (findViewById<TextView>(R.id.extraPassngerTextViewOldMeter).text.toString()
                    .isNotEmpty()
            ) {
                findViewById<TextView>(R.id.extraPassngerTextViewOldMeter).text.toString()
                    .toDouble()
            } else
                0.0
            //final price calculate
            _finalPrice = Math.rint(
                (_finalMeter + _finalOrder + _finalBaggage + _finalAirPort + _finaExtraPassnger) * 100
            ) / 100
            findViewById<TextView>(R.id.meterTextViewOldMeter).text = _finalPrice.toString()

            //not visible buttons and tables
            findViewById<TableRow>(R.id.tableRowCloceSecondLayoutOldMeter).visibility = GONE

            findViewById<TableRow>(R.id.orderTableRowOldMeter).visibility = GONE
            findViewById<ConstraintLayout>(R.id.extraOldMeterCl).visibility = GONE
            findViewById<TableRow>(R.id.airPortTableRowOldMeter).visibility = GONE
            findViewById<TableRow>(R.id.extraPassngerTableRowOldMeter).visibility = GONE

            findViewById<Button>(R.id.finishTripButtonOldMeter).isEnabled = false
            findViewById<Button>(R.id.noAdOldBtn).visibility = GONE
            findViewById<AdView>(R.id.my_template_Old).visibility = GONE
            findViewById<TextView>(R.id.meterRunningTv).visibility = GONE
            findViewById<ProgressBar>(R.id.oldMeterPb).visibility = GONE

            //stop stoper
            findViewById<Chronometer>(R.id.stopWatchChronometerOldMeter).stop()
            val elapsedMillis = SystemClock.elapsedRealtime() -
                    findViewById<Chronometer>(R.id.stopWatchChronometerOldMeter).base

            try {
                // End address from the last fix, with addresses requested in the Hebrew locale. No
                // network, a null result or an empty list throws and is caught, leaving address2
                // null.
                _geocode = Geocoder(applicationContext, Locale("he"))
                address2 =
                    _geocode.getFromLocation(_userLocation.latitude, _userLocation.longitude, 1)!![0].getAddressLine(
                        0
                    )
            } catch (e: Exception) {
            }

            try {
                // Milliseconds since the stopwatch base, converted to whole minutes by truncation;
                // 125000 ms shows as 2 minutes.
                _finalTripTime = SystemClock.elapsedRealtime() -
                        findViewById<Chronometer>(R.id.stopWatchChronometerOldMeter).base
                _finalTripTimeInMin = TimeUnit.MILLISECONDS.toMinutes(_finalTripTime)
            } catch (e: Exception) {
            }

            //table layout for last price finish
            findViewById<TableLayout>(R.id.finshTripTableLayoutOldMeter).visibility = VISIBLE



            //extras view gone
            findViewById<ConstraintLayout>(R.id.extraOldMeterCl).visibility = GONE

            //first row gome price and time view gone
            findViewById<TableRow>(R.id.meterPriceTableRowOldMeter).visibility = GONE
            findViewById<TableRow>(R.id.distAndTimeTableRowOldMeter).visibility = GONE

            //order row shown, baggage row gone
            findViewById<TableRow>(R.id.orderTableRowOldMeter).visibility = VISIBLE
            findViewById<TableRow>(R.id.baggageTableRowOldMeter).visibility = GONE

            //on finish meter more info set text and visibility
            findViewById<TextView>(R.id.extraOrderExplanTextViewOldMeter).visibility = VISIBLE
            findViewById<TextView>(R.id.extraorderTextViewOldMeter).visibility = GONE
            findViewById<TextView>(R.id.extraOrderExplanTextViewOldMeter).text =
                getString(R.string.trip_finished)

            findViewById<TextView>(R.id.addres1ChangeViewOldMeter).text = address1
            findViewById<TextView>(R.id.addres2ChangeViewOldMeter).text = address2
            findViewById<TextView>(R.id.finalDistChangeViewOldMeter).text =
                (Math.rint((_distFinal * 100) / 100) / 1000).toString() + " " +
                        getString(R.string.km)
            findViewById<TextView>(R.id.finalTimeChangeViewOldMeter).text =
                _finalTripTimeInMin.toString() + " " + getString(R.string.mints)
            findViewById<TextView>(R.id.finalPriceChangeViewOldMeter).text =
                _finalPrice.toString() + " " + getString(R.string.ils)

            // Each extra appears in the summary only when its option was taken; the amounts shown
            // are the fixed prices, not parsed text.
            if (findViewById<CheckBox>(R.id.checkBoxOrder2OldMeter).isChecked) {
                findViewById<TableRow>(R.id.finalExtraOrderTableRowOldMeter).visibility = VISIBLE
                findViewById<TextView>(R.id.finalExtraOrderChangeViewOldMeter).text =
                    getString(R.string.phoneOrder) + "    " + _order + " " +
                            getString(R.string.ils)

            } else {
                findViewById<TableRow>(R.id.finalExtraOrderTableRowOldMeter).visibility = GONE
            }

            // Shows the bag count and the parsed total, e.g. 2 bags give 8.8.
            if (_baggageInt > 0) {
                findViewById<TableRow>(R.id.finalExtraBaggageTableRowOldMeter).visibility = VISIBLE
                findViewById<TextView>(R.id.finalExtrabaggageChangeViewOldMeter).text =
                    _baggageInt.toString() + " " +
                            getString(R.string.bagagge) + "    " +
                            _finalBaggage + " " + getString(R.string.ils)

            } else {
                findViewById<TableRow>(R.id.finalExtraBaggageTableRowOldMeter).visibility = GONE
            }

            if (findViewById<CheckBox>(R.id.checkBoxAirPortOldMeter).isChecked) {
                findViewById<TableRow>(R.id.airPortExtraTableRowOldMeter).visibility = VISIBLE
                findViewById<TextView>(R.id.finalExtraAirPortChangeViewOldMeter).text =
                    getString(R.string.airport_trip) + "    " +
                            _airPort + " " + getString(R.string.ils)
            } else {
                findViewById<TableRow>(R.id.airPortExtraTableRowOldMeter).visibility = GONE
            }

            if (findViewById<CheckBox>(R.id.checkBox3PassngerOldMeter).isChecked) {
                findViewById<TableRow>(R.id.extraPassngerExtraTableRowOldMeter).visibility = VISIBLE
                findViewById<TextView>(R.id.extraPassngerChangeViewOldMeter).text =
                    getString(R.string.extra_passnger_dute) + "    " +
                            _extraPassenger + " " + getString(R.string.ils)
            } else {
                findViewById<TableRow>(R.id.extraPassngerExtraTableRowOldMeter).visibility = GONE
            }

            // Only GPS updates stop here; the location service is stopped by loadMainActivity.
            stopLocationFun()


        }

    }

    private fun airPortCheckBoxFun() {
        //check box air port functions
        findViewById<CheckBox>(R.id.checkBoxAirPortOldMeter).setOnCheckedChangeListener { _, _ ->
            _click?.start()
            if (findViewById<CheckBox>(R.id.checkBoxAirPortOldMeter).isChecked) {
                findViewById<TableRow>(R.id.airPortTableRowOldMeter).visibility = VISIBLE
                findViewById<TextView>(R.id.airPortTextViewOldMeter).text = _airPort.toString()

            } else {
                findViewById<TableRow>(R.id.airPortTableRowOldMeter).visibility = GONE
                findViewById<TextView>(R.id.airPortTextViewOldMeter).text = ""
            }
        }
    }

    private fun extraPassngerFun() {
        // Same pattern as the airport box: checked writes _extraPassenger into the row, unchecked
        // clears the text so the finish total reads 0.0.
        findViewById<CheckBox>(R.id.checkBox3PassngerOldMeter).setOnCheckedChangeListener { _, _ ->
            _click?.start()
            if (findViewById<CheckBox>(R.id.checkBox3PassngerOldMeter).isChecked) {
                findViewById<TableRow>(R.id.extraPassngerTableRowOldMeter).visibility = VISIBLE
                findViewById<TextView>(R.id.extraPassngerTextViewOldMeter).text =
                    _extraPassenger.toString()
            } else {
                findViewById<TableRow>(R.id.extraPassngerTableRowOldMeter).visibility = GONE
                findViewById<TextView>(R.id.extraPassngerTextViewOldMeter).text = ""
            }

        }
    }

    private fun baggageExtraFun() {
        // Local to this function but captured by both click handlers, which share and overwrite
        // it.
        var baggageTotalPriceRound = 0.0

        findViewById<Button>(R.id.meterAddBaggaeBtn).setOnClickListener {
            _click!!.start()
            // Pre-increment counts the new bag first: the first click gives 1 * 4.4 = 4.4, the
            // second 8.8.
            _baggageTotalPrice = ++_baggageInt * baggaePrice

            findViewById<TextView>(R.id.extraBaggageExplanTextViewOldMeter).visibility = VISIBLE
            findViewById<Button>(R.id.meterRemoveBaggageBtn).alpha = 1F

            try {
                // BigDecimal of a double keeps its binary error, so scaling to 2 places trims it:
                // 3 * 4.4 gives 13.2 rather than a long fraction.
                baggageTotalPriceRound =
                    BigDecimal(_baggageTotalPrice).setScale(2, RoundingMode.HALF_DOWN).toDouble()
                findViewById<TextView>(R.id.extraBaggageTextViewOldMeter).text =
                    baggageTotalPriceRound.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            findViewById<Button>(R.id.meterRemoveBaggageBtn).isEnabled = true
        }

        findViewById<Button>(R.id.meterRemoveBaggageBtn).setOnClickListener {
            _click!!.start()
            // With more than one bag the count drops and the total is repriced; removing the last
            // bag resets everything instead.
            if (_baggageInt > 1) {
                _baggageTotalPrice = (--_baggageInt) * baggaePrice
                baggageTotalPriceRound =
                    BigDecimal(_baggageTotalPrice).setScale(2, RoundingMode.HALF_DOWN).toDouble()
                findViewById<TextView>(R.id.extraBaggageTextViewOldMeter).text =
                    baggageTotalPriceRound.toString()
            } else {
                findViewById<TextView>(R.id.extraBaggageExplanTextViewOldMeter).visibility = GONE
                baggageTotalPriceRound = 0.0
                findViewById<TextView>(R.id.extraBaggageTextViewOldMeter).text =
                    baggageTotalPriceRound.toString()
                // The text ends empty so finishTripFun reads 0.0 for baggage, and the remove
                // button is hidden and disabled until a bag is added again.
                findViewById<TextView>(R.id.extraBaggageTextViewOldMeter).text = ""
                _baggageInt = 0
                findViewById<Button>(R.id.meterRemoveBaggageBtn).isEnabled = false
                findViewById<Button>(R.id.meterRemoveBaggageBtn).alpha = 0F
            }
        }
    }

    private fun orderCheckBoxFun() {
        //check box order functions
        findViewById<CheckBox>(R.id.checkBoxOrder2OldMeter).setOnCheckedChangeListener { _, _ ->
            _click?.start()
            if (findViewById<CheckBox>(R.id.checkBoxOrder2OldMeter).isChecked) {
                findViewById<TableRow>(R.id.orderTableRowOldMeter).visibility = VISIBLE
                findViewById<TextView>(R.id.extraorderTextViewOldMeter).text = _order.toString()
            } else {
                findViewById<TableRow>(R.id.orderTableRowOldMeter).visibility = GONE
                findViewById<TextView>(R.id.extraorderTextViewOldMeter).text = ""
            }
        }
    }

    private fun checkFairIsNotNull() {
        // Polls every 300 ms until the time thread is started or _meterWork turns false; the check
        // runs on the UI thread, where timeAddFun sets timeThread.
        checkFairIsNotNullThread = object : Thread() {
            override fun run() {
                try {
                    while (_meterWork) {
                        sleep(300)
                        runOnUiThread {
                            // timeThread being non-null stops later polls that were already posted
                            // from starting a second time thread.
                            if (fair1 != null && fair2 != null && timeThread == null) {
                                timeAddFun()
                            }
                        }
                    }
                }catch (e:Exception){

                }
            }
        }
        checkFairIsNotNullThread!!.start()
    }

    /**
     * while the taxi is stopped, adds the time price to the meter at intervals that depend on the current fair
     */
    private fun timeAddFun() {
        // Interrupts the poller in checkFairIsNotNull. Its next sleep throws and its loop ends;
        // checks it already posted find timeThread set and don't call this function again.
        checkFairIsNotNullThread?.interrupt()

        // A single loop that waits, then adds one time step if the taxi is stopped when the wait
        // ends.
        timeThread = object : Thread() {

            override fun run() {
                try {
                    while (_meterWork) {

                        // fair1 is read each pass, so the wait follows the current fair. It is
                        // non-null because the poller starts this thread only after it is set, and
                        // nothing sets it back to null.
                        if (fair1!!) {
                            // The first wait is 70 s; after it both waits drop to 11 s and 9 s, so
                            // a fair change later picks up the shorter value.
                            sleep(sleepTimeFair1)
                            sleepTimeFair1 = 11000
                            sleepTimeFair2 = 9000
                            runOnUiThread {
                                // A taxi moving when the wait ends gets no time step for that
                                // interval; no partial time is carried over.
                                if (taxiStoop) {
                                    println(" 1 ")
                                    // Clearing firstJumpin makes the next distance steps skip the
                                    // first-jump threshold.
                                    firstJumpin = false
                                    tripStart = false
                                    if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                                        try {
                                            _price =
                                                findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                    .toDouble() + timePrice
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                        // The new value is written with two decimals: 12.4 + 0.3
                                        // becomes "12.70", because BigDecimal keeps trailing
                                        // zeros.
                                        _priceUpdating = BigDecimal(_price).setScale(2, RoundingMode.HALF_DOWN).toString()
                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text = _priceUpdating
                                    }
                                } else {
                                    println("time not run")
                                }

                            }
                        } else {
                            // Taken whenever fair1 is false; the first wait is 35 s and later
                            // waits 9 s.
                            sleep(sleepTimeFair2)
                            sleepTimeFair2 = 9000
                            sleepTimeFair1 = 11000
                            runOnUiThread {
                                if (taxiStoop) {
                                    println(" 2 ")
                                    tripStart = false
                                    firstJumpin = false
                                    if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                                        try {
                                            _price =
                                                findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                    .toDouble() + timePrice
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                        _priceUpdating = BigDecimal(_price).setScale(2, RoundingMode.HALF_DOWN).toString()
                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text = _priceUpdating
                                    }

                                }
                            }
                        }

                    }
                } catch (e: InterruptedException) {
                }
            }
        }
        timeThread!!.start()
    }

    /**
     * _day is a Calendar taken once when the activity is built; the loop reads its day of week
     * without refreshing it, so the day used is the one at screen creation.
     */
    private var _currentTime: Date = Calendar.getInstance().time
    private var _day: Calendar = Calendar.getInstance()
    private var _time: Date = Calendar.getInstance().time
    private val _sunday: Int = Calendar.SUNDAY
    private val _monday: Int = Calendar.MONDAY
    private val _tuesday: Int = Calendar.TUESDAY
    private val _wednesday: Int = Calendar.WEDNESDAY
    private val _thursday: Int = Calendar.THURSDAY
    private val _friday: Int = Calendar.FRIDAY
    private val _saturday: Int = Calendar.SATURDAY

    private fun dayAndTimeOfTheWeekFun() {
        dayAndTimeThread = object : Thread() {
            override fun run() {
                try {
                    // Parsed once with the HH:mm format, so they compare against _currentTime on
                    // the same epoch day.
                    time0529 = _sdf.parse("05:29"); time0530 = _sdf.parse("05:30")
                    time1659 = _sdf.parse("16:59"); time1700 = _sdf.parse("17:00")
                    time2059 = _sdf.parse("20:59"); time2100 = _sdf.parse("21:00")
                    time2359 = _sdf.parse("23:59"); time0000 = _sdf.parse("00:00")

                    while (_meterWork) {

                        _time = Calendar.getInstance().time
                        // Formatting then parsing drops seconds and date: 20:59:45 is compared as
                        // 20:59 and still counts as fair1 on a weekday.
                        _currentTime = _sdf.parse(_sdf.format(_time.time))
                        val currentDay: Int = _day.get(Calendar.DAY_OF_WEEK)

                        // Fair1 window: Sunday to Thursday 05:30 to 20:59 and Friday 05:30 to
                        // 16:59, both ends inclusive at minute resolution.
                        if (currentDay == _sunday && _currentTime.time >= time0530.time && _currentTime.time <= time2059.time
                            || currentDay == _monday && _currentTime.time >= time0530.time && _currentTime.time <= time2059.time
                            || currentDay == _tuesday && _currentTime.time >= time0530.time && _currentTime.time <= time2059.time
                            || currentDay == _wednesday && _currentTime.time >= time0530.time && _currentTime.time <= time2059.time
                            || currentDay == _thursday && _currentTime.time >= time0530.time && _currentTime.time <= time2059.time
                            || currentDay == _friday && _currentTime.time >= time0530.time && _currentTime.time <= time1659.time
                        ) {
                            fair1 = true
                            fair2 = false
                        } else if (currentDay == _sunday && _currentTime.time >= time2100.time && _currentTime.time <= time2359.time
                            || currentDay == _monday && _currentTime.time >= time0000.time && _currentTime.time <= time0529.time
                            || currentDay == _monday && _currentTime.time >= time2100.time && _currentTime.time <= time2359.time
                            || currentDay == _tuesday && _currentTime.time >= time0000.time && _currentTime.time <= time0529.time
                            || currentDay == _tuesday && _currentTime.time >= time2100.time && _currentTime.time <= time2359.time
                            || currentDay == _wednesday && _currentTime.time >= time0000.time && _currentTime.time <= time0529.time
                            || currentDay == _wednesday && _currentTime.time >= time2100.time && _currentTime.time <= time2359.time
                            || currentDay == _thursday && _currentTime.time >= time0000.time && _currentTime.time <= time0529.time
                            || currentDay == _thursday && _currentTime.time >= time2100.time && _currentTime.time <= time2359.time
                            || currentDay == _friday && _currentTime.time >= time0000.time && _currentTime.time <= time0529.time
                            || currentDay == _friday && _currentTime.time >= time1700.time && _currentTime.time <= time2359.time
                            || currentDay == _saturday && _currentTime.time >= time0000.time && _currentTime.time <= time0529.time
                            || currentDay == _saturday && _currentTime.time >= time0530.time && _currentTime.time <= time2359.time
                        ) {
                            fair1 = false
                            fair2 = true

                        } else if (currentDay == _sunday && _currentTime.time >= time0000.time && _currentTime.time <= time0529.time) {
                            fair1 = false
                            fair2 = true
                        }


                        //set jump amount add to price
                        runOnUiThread {
                            if (fair2!!) {
                                timePrice = priceJump
                                _kmPrice = priceJump
                                findViewById<TextView>(R.id.fair1or2or3TextViewOldMeter).text =
                                    getString(
                                        R.string.fair2
                                    )
                            } else if (fair1!!) {
                                timePrice = priceJump
                                _kmPrice = priceJump
                                findViewById<TextView>(R.id.fair1or2or3TextViewOldMeter).text =
                                    getString(
                                        R.string.firstFair
                                    )
                            }
                        }
                        // The 500 ms pause keeps the fair current; an interrupt or a parse failure
                        // ends the thread through the empty catch.
                        sleep(500)
                    }
                }catch (e:Exception){

                }
            }
        }
        dayAndTimeThread!!.start()
    }

    //start the trip stopwatch
    private fun timeCalculatorFun() {
        // The base is the elapsed time at screen start; finishTripFun measures the trip time from
        // this same base.
        findViewById<Chronometer>(R.id.stopWatchChronometerOldMeter).base =
            SystemClock.elapsedRealtime()
        findViewById<Chronometer>(R.id.stopWatchChronometerOldMeter).format = "00:%s"
        findViewById<Chronometer>(R.id.stopWatchChronometerOldMeter)
            .onChronometerTickListener =
            Chronometer.OnChronometerTickListener { cArg ->
                if (SystemClock.elapsedRealtime() - cArg.base > 3600000L) {
                    cArg.format = "0%s"
                } else {
                    cArg.format = "00:%s"
                }
            }
        findViewById<Chronometer>(R.id.stopWatchChronometerOldMeter).start()
    }

    private fun closeMeterActivityFun() {
        // The back arrow stops the threads, location and service, then closes the screen.
        findViewById<ImageView>(R.id.backImageViewOldMeter).setOnClickListener {
            loadMainActivity()
        }
    }

    override fun onBackPressed() {
        // super already finishes the activity; loadMainActivity then stops the threads, GPS and
        // the service and sets the exit animation.
        super.onBackPressed()
        _meterWork = false
        loadMainActivity()
    }

    override fun onDestroy() {
        // Also when the screen goes without the back or close path, as on rotation, the meter
        // loops end and the players are released.
        _meterWork = false
        // The poller and the distance thread are not interrupted; they see _meterWork false within
        // their 300 ms and 100 ms sleeps.
        threadAd?.interrupt()
        timeThread?.interrupt()
        dayAndTimeThread?.interrupt()
        _click?.release()
        _errorMideaPlayer?.release()
        _bell?.release()
        super.onDestroy()
    }

    private fun loadMainActivity() {
        /* stop location services */
        _meterWork = false
        // Interrupting ends the sleeping loops at once instead of after their next wait.
        threadAd?.interrupt()
        checkFairThread?.interrupt()
        timeThread?.interrupt()
        dayAndTimeThread?.interrupt()
        stopLocationFun()
        stopLocationServiceFun()

        finish()
        // The slide animation applies to the exit from this screen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    //check user location
    inner class UserlocationListenerClass : LocationListener {
        /**
         * Each new listener resets _userLocation to (0,0), which UserThreadClass treats as a
         * placeholder and never charges for.
         */
        init {
            _userLocation = Location("Start")
            _userLocation.longitude = 0.0
            _userLocation.latitude = 0.0
        }

        override fun onLocationChanged(location: Location) {
            try {
                // _userLocation becomes the delivered Location object itself, so _loc2 and
                // _oldLocation can refer to that same object.
                _userLocation = location
                _userLocation.latitude = location.latitude
                _userLocation.longitude = location.longitude

                // Speed in m/s is truncated before conversion: 5.9 m/s becomes 5, so 18 km/h,
                // which counts as stopped. Any reading under 6 m/s stays at or below 20.
                taxiSpeed = location.speed.toInt() * 3600 / 1000
                if (taxiSpeed <= 20) {
                    taxiStoop = true
                } else {
                    taxiSpeed = location.speed.toInt() * 3600 / 1000
                    taxiStoop = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onProviderDisabled(provider: String) {
            // Shows the no-GPS alert; the meter keeps the last fix and adds no distance until
            // fixes return.
            findViewById<TextView>(R.id.noGpsAlertOldTv).visibility = VISIBLE

        }

        override fun onProviderEnabled(provider: String) {
            //gps turned on, hide the alert
            findViewById<TextView>(R.id.noGpsAlertOldTv).visibility = GONE
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    }

    inner class UserThreadClass : Thread() {
        init {
            // _oldLocation starts at (0,0) so the first real fix counts as new; _loc2 copies the
            // (0,0) placeholder from the listener.
            _oldLocation = Location("Start")
            _oldLocation.longitude = 0.0
            _oldLocation.latitude = 0.0
            _loc2 = Location("Start")
            _loc2.latitude = _userLocation.latitude
            _loc2.longitude = _userLocation.longitude
        }

        override fun run() {
            while (_meterWork) {
                try {

                    // Polls every 100 ms until the listener stores a fix at a different position;
                    // a zero distance means nothing new to handle.
                    if (_oldLocation.distanceTo(_userLocation) == 0f) {
                        sleep(100)
                        continue
                    }
                    // Marks this fix as handled before the UI-thread work, so the same fix is not
                    // posted twice.
                    _oldLocation = _userLocation
                    runOnUiThread {

                        // Moves under 10 m are ignored and _loc2 stays put, so small moves add up
                        // until the 10 m mark is reached.
                        if (_loc2.distanceTo(_userLocation) >= 10f) {
                            // The first move of 10 m jumps from the (0,0) placeholder to the real
                            // position; it sets the reference point and start address without
                            // charging distance.
                            if (_firstDontCount == 1) {
                                _loc2 = _userLocation
                                _loc2.latitude = _userLocation.latitude
                                _loc2.longitude = _userLocation.longitude

                                try {
                                    _geocode = Geocoder(applicationContext, Locale("he"))
                                    address1 =
                                        _geocode.getFromLocation(_userLocation.latitude, _userLocation.longitude, 1)!![0].getAddressLine(
                                            0
                                        )
                                } catch (e: Exception) {

                                }

                                _firstDontCount--
                                return@runOnUiThread
                            }

                            // Speed picks the threshold set: below 40 km/h, 41 to 59, or the last
                            // set; a speed of exactly 40 takes the last set.
                            if (taxiSpeed < 40) {

                                fair1FirstJump = 555
                                fair1SecondJump = 81
                                fair2FirstJump = 153
                                fair2SecondJump = 62
                                fair1TheredJump = 65
                                fair2TheredJump = 53
                            } else if (41 <= taxiSpeed && taxiSpeed <= 59) {

                                fair1FirstJump = 520
                                fair1SecondJump = 75
                                fair1TheredJump = 60
                                fair2FirstJump = 143
                                fair2SecondJump = 59
                                fair2TheredJump = 47
                            } else {

                                fair1FirstJump = 459
                                fair1SecondJump = 73
                                fair1TheredJump = 54
                                fair2FirstJump = 126
                                fair2SecondJump = 50
                                fair2TheredJump = 42
                            }

                            //accumulate the travelled distance
                            _dist = _userLocation.distanceTo(_loc2).toDouble()
                            _distCalculator += _dist
                            _distFinal += _dist
                            _loc2 = _userLocation
                            _loc2.latitude = _userLocation.latitude
                            _loc2.longitude = _userLocation.longitude
                            findViewById<TextView>(R.id.tripDistTextViewOldMeter).text =
                                getString(R.string.trip_dist) +
                                        " " + Math.rint(_distFinal * 100 / 100) / 1000
                            // Distance is charged only while moving; while stopped the time thread
                            // charges instead, and the metres still build up in _distCalculator.
                            if (!taxiStoop) {
                                if (fair1!!) {
                                    // Under 15000 m of trip distance the first and second
                                    // thresholds apply; from 15000 m the smaller third threshold
                                    // applies.
                                    if (_distFinal < 15000) {
                                        tripStart = false
                                        if (firstJumpin && !taxiStoop) {

                                            // Example at low speed: 555 m past the reference point
                                            // adds one step; _distCalculator is reset to 0 rather
                                            // than reduced, so at most one step is added per
                                            // processed fix.
                                            if (_distCalculator >= fair1FirstJump && firstJumpin) {

                                                if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                                                    _price =
                                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                            .toDouble() + _kmPrice
                                                    _priceUpdating = BigDecimal(_price).setScale(2, RoundingMode.HALF_DOWN).toString()
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text = _priceUpdating
                                                }
                                                _distCalculator = 0.0
                                                firstJumpin = false
                                                secondJumping = true
                                            }
                                        } else {
                                            // Once the first jump is done, or was cleared by a
                                            // time step, each pass checks the second threshold.
                                            secondJumping = true
                                        }
                                        //check location
                                        if (_distCalculator >= fair1SecondJump && secondJumping && !taxiStoop) {


                                            if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                                                try {
                                                    tempPriceFromMeterTextView =
                                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                            .toDouble()

                                                    // The step adds _kmPrice to the current reading; if
                                                    // parsing fails the meter is unchanged but
                                                    // _distCalculator is still reset.
                                                    if (tempPriceFromMeterTextView >= tempPriceFromMeterTextViewOld) {
                                                        _price = tempPriceFromMeterTextView + _kmPrice
                                                    } else {
                                                        _price =
                                                            findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                                .toDouble() + _kmPrice
                                                    }

                                                    _priceUpdating = BigDecimal(_price).setScale(2, RoundingMode.HALF_DOWN).toString()
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text = _priceUpdating
                                                } catch (e: Exception) {
                                                }
                                            }
                                            _distCalculator = 0.0

                                            try {
                                                // Records the value just written, for the comparison
                                                // at the next step.
                                                tempPriceFromMeterTextViewOld =
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                        .toDouble()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }


                                        }
                                    } else {
                                        // Beyond 15000 m the third threshold applies, and only
                                        // after secondJumping has been set by an earlier step.
                                        if (_distCalculator >= fair1TheredJump && secondJumping && !taxiStoop) {

                                            if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                                                try {
                                                    tempPriceFromMeterTextView =
                                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                            .toDouble()

                                                    if (tempPriceFromMeterTextView >= tempPriceFromMeterTextViewOld) {
                                                        _price = tempPriceFromMeterTextView + _kmPrice
                                                    } else {
                                                        _price =
                                                            findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                                .toDouble() + _kmPrice
                                                    }

                                                    _priceUpdating = BigDecimal(_price).setScale(2, RoundingMode.HALF_DOWN).toString()
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text = _priceUpdating
                                                } catch (e: Exception) {
                                                }
                                            }
                                            _distCalculator = 0.0

                                            try {
                                                tempPriceFromMeterTextViewOld =
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                        .toDouble()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }


                                        }
                                    }
                                } else {
                                    // The fair2 branch mirrors fair1 with the fair2 thresholds,
                                    // e.g. 153 m for the first step at low speed, then 62 m per
                                    // step.
                                    if (_distFinal < 15000) {
                                        if (firstJumpin) {
                                            if (_distCalculator >= fair2FirstJump && firstJumpin && !taxiStoop) {

                                                if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                                                    try {
                                                        tempPriceFromMeterTextView =
                                                            findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                                .toDouble()

                                                        if (tempPriceFromMeterTextView >= tempPriceFromMeterTextViewOld) {
                                                            _price = tempPriceFromMeterTextView + _kmPrice
                                                        } else {
                                                            _price =
                                                                findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                                    .toDouble() + _kmPrice
                                                        }

                                                        _priceUpdating =
                                                            BigDecimal(_price).setScale(2, RoundingMode.HALF_DOWN).toString()
                                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text =
                                                            _priceUpdating
                                                    } catch (e: Exception) {
                                                    }
                                                }
                                                _distCalculator = 0.0

                                                try {
                                                    tempPriceFromMeterTextViewOld =
                                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                            .toDouble()
                                                } catch (e: Exception) {

                                                }


                                                // The first fair2 step clears firstJumpin and
                                                // enables the second threshold for the next passes.
                                                tripStart = false
                                                firstJumpin = false
                                                secondJumping = true
                                            }
                                        } else {
                                            secondJumping = true
                                            tripStart = false
                                        }
                                        if (_distCalculator >= fair2SecondJump && secondJumping && !taxiStoop) {


                                            if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                                                try {
                                                    tempPriceFromMeterTextView =
                                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                            .toDouble()

                                                    if (tempPriceFromMeterTextView >= tempPriceFromMeterTextViewOld) {
                                                        _price = tempPriceFromMeterTextView + _kmPrice
                                                    } else {
                                                        _price =
                                                            findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                                .toDouble() + _kmPrice
                                                    }

                                                    _priceUpdating =
                                                        BigDecimal(_price).setScale(2, RoundingMode.HALF_DOWN).toString()
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text =
                                                        _priceUpdating
                                                } catch (e: Exception) {
                                                }
                                            }
                                            _distCalculator = 0.0

                                            try {
                                                tempPriceFromMeterTextViewOld =
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                        .toDouble()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }


                                        }
                                    } else {
                                        // Past 15000 m, fair2 steps use the third threshold, e.g.
                                        // 53 m at low speed.
                                        if (_distCalculator >= fair2TheredJump && secondJumping && !taxiStoop) {

                                            if (findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString().isNotEmpty()) {
                                                try {
                                                    tempPriceFromMeterTextView =
                                                        findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                            .toDouble()

                                                    if (tempPriceFromMeterTextView >= tempPriceFromMeterTextViewOld) {
                                                        _price = tempPriceFromMeterTextView + _kmPrice
                                                    } else {
                                                        _price =
                                                            findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                                .toDouble() + _kmPrice
                                                    }

                                                    _priceUpdating =
                                                        BigDecimal(_price).setScale(2, RoundingMode.HALF_DOWN).toString()
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text =
                                                        _priceUpdating
                                                } catch (e: Exception) {
                                                }
                                            }
                                            _distCalculator = 0.0

                                            try {
                                                tempPriceFromMeterTextViewOld =
                                                    findViewById<TextView>(R.id.meterTextViewOldMeter).text.toString()
                                                        .toDouble()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }


                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Pauses 100 ms after each handled fix; any exception is caught inside the
                    // loop, so the thread runs until _meterWork turns false.
                    sleep(100)
                } catch (e: Exception) {

                }
            }
        }
    }
}
