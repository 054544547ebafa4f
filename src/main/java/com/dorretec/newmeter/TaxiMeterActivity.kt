/*
 * Runs a taxi fare meter screen whose trip starts and stops on one button, with three background
 * loops sharing the activity's fields while a trip runs. One loop picks fare tier 1, 2 or 3 twice
 * a second from the weekday, holiday dates read from the Firebase database and the clock, and sets
 * the per-tick time price and the per-metre distance price. A second loop adds those to the meter
 * every five seconds, and a third turns GPS fixes from the location listener into billed metres.
 * The running total lives in the text of taxiMeterTxt, which each tick reads back and rewrites.
 * Stopping adds the chosen extras, stops GPS and builds a receipt that premium-plus users can send
 * by WhatsApp or email. The loops end once taxiMeterStart is false, and the stop button, the back
 * paths and onDestroy all clear it.
 */
package com.dorretec.newmeter

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.activity_taxi_meter.*
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * The fare, price, location and ad threads read and write these fields and post their view changes
 * through runOnUiThread.
 */
class TaxiMeterActivity : AppCompatActivity() {

    //Ads
    lateinit var mAdView: AdView
    /**
     * The reload loop started by adsFun is kept here so that a later call, or leaving the screen,
     * can interrupt it.
     */
    private var threadAd: Thread? = null

    //Firebase
    private lateinit var firebase: FirebaseDatabase
    /**
     * This is the root reference of the database; prices are read from its children, and the
     * holiday listener is attached to it and later removed from it.
     */
    private lateinit var myRef: DatabaseReference
    /**
     * The fare loop sets this on its first pass. A non-null value means the listener is attached,
     * so later passes and later trips do not add another.
     */
    private var holidayListener: ValueEventListener? = null

    //User Class
    private var isEilat = false
    /**
     * Stored settings: the premium flags, the driver, business and car numbers, and the Eilat
     * choice.
     */
    private lateinit var pref:MyPreference
    /**
     * Both premium flags are re-read at trip start, at receipt time and when the send buttons are
     * bound, so a purchase made on another screen takes effect without restarting this one.
     */
    private var premiumStatus = false
    private var premiumPlusStatus = false
    /**
     * This is the day of week used for choosing the fare. The fare loop overwrites it on each
     * pass, and on holiday dates Friday, Saturday or Sunday stands in for the real day.
     */
    private var correctDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)

    //time variables
    @SuppressLint("SimpleDateFormat")
    private  val sdf = SimpleDateFormat("HH:mm")
    /**
     * Holds the time of day only. The fare loop formats now as "HH:mm" and parses it back, so it
     * lands on the same base date as the time0559…time0000 bounds and compares by hours and
     * minutes.
     */
    private var currentTime = Calendar.getInstance().time
    /**
     * The raw clock, read on each fare pass before it is cut down to minutes.
     */
    private var timeNow = Calendar.getInstance().time
    /**
     * Reassigned from the clock wherever a fresh date or hour is needed; the start branch, the
     * stop branch and the fare loop all share it.
     */
    private var today = Calendar.getInstance()

    //thread Data
    private var fare1or2or3Thread: Thread? = null
    /**
     * The five-second price loop started by timeAddFun.
     */
    private var threadTime: Thread? = null

    //location Data
    private var userLocationThread: Thread? = null
    /**
     * The last fix the location thread saw; a non-zero distance from it tells the thread that a
     * new fix has arrived.
     */
    private var oldLocation: Location? = null
    /**
     * The anchor from which the next billed step is measured. It moves to the current fix each
     * time a step of at least 15 m is taken.
     */
    private var newLocation: Location? = null
    private var locationManager: LocationManager? = null

    //gps Data
    private var taxiMeterStart = false
    /**
     * Speed in km/h from the latest fix.
     */
    private var taxiSpeed = 0
    /**
     * The request code passed with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private var accessLocation = 123
    /**
     * getUserLocationFun replaces this before each registration, and stopLocationFun removes
     * whichever instance is current.
     */
    private var newUserLocationListener =  NewUserLocationListenerClass()
    /**
     * The latest fix, written by the listener; each new listener first resets it to a point at
     * 0,0.
     */
    private var userLocation: Location? = null
    /**
     * Stays 1 until the first 15 m jump of a trip, which only sets the anchor and is not billed;
     * clearDataFun sets it back to 1.
     */
    private var firstNoCount = 1

    //drivers data
    private var todayString = ""
    /**
     * Zero-padded "HH:mm" strings taken when the trip starts and stops, used in the receipt.
     */
    private var startTime = ""
    private var endTime = ""

    /**
     * The meter and extras texts are captured at stop, before they are summed, so the receipt can
     * list them apart from the total.
     */
    private var  clintMeterPrice = ""
    private var  clintExtrasPrice = ""
    private var  driverName = ""
    private var  bizId = ""
    private var  carId = ""
    private var  tripDate = ""
    private var  tripStartTime = ""
    private var  tripEndTime = ""
    private var  fare = ""
    private var  meterPrice = ""
    private var  extrasPrice = ""
    private var  totalPrice = ""
    private var  hourNow = ""
    private var  minuteNow = ""
    /**
     * The full receipt text built in allTrioInfoFinishedFun and sent as the WhatsApp or email
     * body.
     */
    private var  sendToClintReceipt = ""

    //Distance Data
    private var dist = 0.0
    /**
     * Total metres counted this trip, shown on screen in km.
     */
    private var distFinal = 0.0
    /**
     * Metres counted but not yet billed; the price loop clears this once it charges them.
     */
    private var distCalculator = 0.0

    //Time Data
    private var finalTime = 0.0f

    //calendar variables
    private val sunday = Calendar.SUNDAY
    /**
     * Calendar's day constants under local names, compared with correctDay in checkFareFun.
     */
    private val monday = Calendar.MONDAY
    private val tuesday = Calendar.TUESDAY
    private val wednesday = Calendar.WEDNESDAY
    private val thursday = Calendar.THURSDAY
    private val friday = Calendar.FRIDAY
    private val saturday = Calendar.SATURDAY

    //Calendar variables
    var holidayEveDate = "0"
    /**
     * The database listener replaces these strings. A day counts as a holiday day when its
     * "d/M/yyyy" text is found inside the matching string, so one field can hold several dates.
     */
    var holidayDate = "0"
    var holidayLastNigtDate = "0"
    private var holidayEve = false
    private var holiday = false
    private var holidayLastNigt = false

    /**
     * These are the bounds of the fare windows. The fare thread parses them from "HH:mm" before
     * its loop starts, and they are compared only after that.
     */
    private var time0559: Date = Calendar.getInstance().time
    private var time0600: Date = Calendar.getInstance().time
    private var time1600: Date = Calendar.getInstance().time
    private var time1601: Date = Calendar.getInstance().time
    private var time1900: Date = Calendar.getInstance().time
    private var time1901: Date = Calendar.getInstance().time
    private var time2100: Date = Calendar.getInstance().time
    private var time2101: Date = Calendar.getInstance().time
    private var time2300: Date = Calendar.getInstance().time
    private var time2301: Date = Calendar.getInstance().time
    private var time2359: Date = Calendar.getInstance().time
    private var time0000: Date = Calendar.getInstance().time

    //Fare Data 1,2,3
    private var startMeterPrice = 10.68
    /**
     * These defaults stay in use until the database read answers. Each one is a tier price from
     * which timePrice and kmPrice are divided.
     */
    private var price1 = 1.67
    private var price2 = 2.0
    private var price3 = 2.34
    /**
     * The amount added per 5-second tick: the tier price divided by 12, so twelve ticks (one
     * minute) add the tier price once. At fare 1 with 1.67, each tick adds about 0.139.
     */
    private var timePrice = 0.0
    /**
     * The tier price per metre, found as the price divided by 1000. At 2.34 this is 0.00234 per
     * metre.
     */
    private var kmPrice = 0.0
    /**
     * The latest meter value the price loop computes, before it is rounded into the text.
     */
    private var price = 0.0

    //Extra
    private var orderPrice = 4.84
    /**
     * Default extras prices, replaced by the database read; baggage is charged per piece.
     */
    private var baggagePrice = 4.33
    private var airPortPrice = 5.0
    private var rmonPrice = 2.0
    private var hifaPortPrice = 2.0
    private var carmel1Price = 9.99
    private var carmel2Price = 19.98
    private var road6Price = 15.72
    private var road6NorthPrice = 5.94

    //Extra Onclick
    private var isOrder = false
    /**
     * The number of bags picked on the 0–9 pad, with 0 meaning none; the baggage button and the
     * pad highlight follow this value.
     */
    private var isBaggageNumber = 0
    private var isAirport = false
    private var isRmon = false
    private var isHifaPort = false
    private var isCarmel1 = false
    private var isCarmel2 = false
    private var isRoad6 = false
    private var isRoad6North = false

    //Extras Prices
    private var totalOrderPrice = 0.0
    private var totalAirPortPrice = 0.0
    private var totalRmonPrice = 0.0
    private var totalHifaPortPrice = 0.0
    private var totalCarmelPrice = 0.0
    private var totalRoad6Price = 0.0
    private var totalRoad6NorthPrice = 0.0
    private var totalBaggagePrice = 0.0
    /**
     * The sum of all extras, rebuilt by extraResultFun after every toggle.
     */
    private var totalExtraPrice = 0.0

    //Hiding
    private var taxiMeterHiding = false

    /**
     * Setup runs in this order: prices and the start button first, then the hide and back buttons,
     * then the network banner.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_taxi_meter)
        prefFirebaseAndStartFun()
        hideTaxiMeterFun()
        backButtonFun()
        checkInternetFun()
    }

    /**
     * Dims the meter layout and shows the error text while no network is active. It runs at start
     * and again on every price tick, so the banner follows the connection.
     */
    private fun checkInternetFun(){
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting) {
            internetErrorTv.visibility = View.VISIBLE
            taxiMeteCl.alpha = 0.1f
        } else {
            internetErrorTv.visibility = View.GONE
            taxiMeteCl.alpha = 1f
        }
    }

    /**
     * Runs in onCreate and again at each trip start through clearDataFun. It hides the trip
     * panels, loads the stored driver details, starts a one-time read of the database root for
     * prices, and binds the start button again.
     */
    private fun prefFirebaseAndStartFun(){
        // Keeps the screen on for as long as the activity lives.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        startTaxiMeterBtn.text = getString(R.string.startTrip)
        // These panels stay hidden here; the start branch shows them only after clearDataFun has
        // returned, because that call runs this method and would hide them again.
        taxiMeterCountCl.visibility = View.GONE
        taxiMeterExtraCl.visibility = View.GONE
        fareTaxiMeterCl.visibility = View.GONE
        hideTaxiMeterBtn.visibility = View.GONE

        //User Class
        pref = MyPreference(this)
        premiumStatus = pref.getPremiumStatusFun()
        premiumPlusStatus = pref.getPremiumPlusStatusFun()

        // An empty stored value leaves the field's current text as it is.
        if (pref.getDriverNameFun() != "") {
            driverNameEv.setText(pref.getDriverNameFun())
        }

        if (pref.getBizNumberFun() != "") {
            bizIdEv.setText(pref.getBizNumberFun())
        }

        if (pref.getCarNumberFun() != "") {
            carNumberTaxiMeterEv.setText(pref.getCarNumberFun())
        }

        isEilat = pref.getEilatFun()

        //Firebase
        firebase = FirebaseDatabase.getInstance()
        myRef = firebase.reference
        // The read is asynchronous. Until onDataChange runs, the defaults above, or the prices
        // from the previous read, stay in use.
        try {
            // Each price is taken from a child of the root, read as text and parsed to a double.
            myRef.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The Eilat setting picks a separate set of keys for the start, tier, order
                    // and baggage prices; the route extras below use one shared set of keys.
                    if (isEilat) {
                        startMeterPrice = snapshot.child("eilat_startMeterPrice").value.toString().toDouble()
                        price1 = snapshot.child("eilat_price1").value.toString().toDouble()
                        price2 = snapshot.child("eilat_price2").value.toString().toDouble()
                        price3 = snapshot.child("eilat_price3").value.toString().toDouble()
                        orderPrice = snapshot.child("eilat_order").value.toString().toDouble()
                        baggagePrice = snapshot.child("eilat_baggage").value.toString().toDouble()
                    } else {
                        startMeterPrice = snapshot.child("startMeterPrice").value.toString().toDouble()
                        price1 = snapshot.child("price1").value.toString().toDouble()
                        price2 = snapshot.child("price2").value.toString().toDouble()
                        price3 = snapshot.child("price3").value.toString().toDouble()
                        orderPrice = snapshot.child("order").value.toString().toDouble()
                        baggagePrice = snapshot.child("baggagePrice").value.toString().toDouble()
                    }
                    airPortPrice = snapshot.child("airPort").value.toString().toDouble()
                    rmonPrice = snapshot.child("rmon").value.toString().toDouble()
                    hifaPortPrice = snapshot.child("haifaPort").value.toString().toDouble()
                    carmel1Price = snapshot.child("carmel1").value.toString().toDouble()
                    carmel2Price = snapshot.child("carmel2").value.toString().toDouble()
                    road6Price = snapshot.child("road6").value.toString().toDouble()
                    road6NorthPrice = snapshot.child("road6North").value.toString().toDouble()
                    // The start price is shown with one decimal, so the default 10.68 shows as
                    // 10.7. The first tick then builds on 10.7; an answer after it leaves the
                    // accrued meter alone.
                    if (finalTime == 0.0f) taxiMeterTxt.text = BigDecimal(startMeterPrice).setScale(1, RoundingMode.HALF_EVEN).toString()

                }
                // A cancelled read is ignored, so the current prices stay in place.
                override fun onCancelled(error: DatabaseError) {}
            })
        } catch (error: Exception){error.printStackTrace()}
        //Start this all
        startStopTaxiMeterFun()
    }

    /**
     * Loads a banner into the layout's ad view and reloads it every 30 seconds on a background
     * thread. It also binds the no-ads button to open the premium screen.
     */
    private fun adsFun(){
        MobileAds.initialize(this) {}
        val adView = AdView(this)
        adView.adSize = AdSize.MEDIUM_RECTANGLE
        adView.adUnitId = getString(R.string.adUnitIdBanner)
        // Ads are loaded into the layout's view found here.
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        // The ad reloads every 30 s until interrupted. An interrupt during the sleep ends the loop
        // through the catch. An earlier trip's thread is interrupted here, so one runs at a time.
        threadAd?.interrupt()
        threadAd = Thread{
            try {
                while (true){
                    this@TaxiMeterActivity.runOnUiThread{
                        mAdView.loadAd(adRequest)
                    }
                Thread.sleep(30000)
                }
            }catch (error: Exception){}
        }
        // The loop runs on its own thread and posts each load to the UI thread.
        threadAd!!.start()
        mAdView.adListener = object : AdListener() {
            override fun onAdLoaded() {}
            override fun onAdOpened() {}}
        // Opens the premium screen. The premium flags are read again at each trip start, so a
        // purchase made there applies from the next trip.
        noAdBtn.setOnClickListener {
            val intent = Intent(this, PremiumActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * Binds the single start/stop button. Each tap flips taxiMeterStart and runs either the start
     * branch or the stop branch.
     */
    private fun startStopTaxiMeterFun(){
        startTaxiMeterBtn.setOnClickListener {
            //Prefernces
            premiumStatus = pref.getPremiumStatusFun()
            premiumPlusStatus = pref.getPremiumPlusStatusFun()

            // Start branch: ads or no ads, a full reset, then the clock, GPS, the price loop and
            // the fare loop.
            if (!taxiMeterStart) {
                taxiMeterStart = true
                // Premium users see no ads; others get ads ten seconds into the trip.
                if(premiumStatus){
                    adCl.visibility = View.GONE
                    adView.visibility = View.GONE
                }else{
                    // Without premium, ads start 10 s into the trip, if the screen is still there.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (isDestroyed) return@postDelayed
                        adsFun()
                        adCl.visibility = View.VISIBLE
                        adView.visibility = View.VISIBLE
                    }, 10000)
                }
                //Start
                clearDataFun()
                // The extras listeners are bound again after each reset, so they use the premium
                // flag as it stands at this start.
                extrasFun()
                // The chronometer restarts from zero to show trip time; billed time is counted
                // separately in timeAddFun.
                timeTaxiMeterCm.base = SystemClock.elapsedRealtime()
                timeTaxiMeterCm.start()
                // Starts GPS, or shows a permission request, in which case updates begin only once
                // it is granted.
                checkGpsPermissionFun()
                // taxiMeterStart is already true here, so timeAddFun and checkFareFun each start a
                // loop; with the flag false, they would only interrupt.
                timeAddFun()
                checkFareFun()
                startTaxiMeterBtn.text = getString(R.string.stopTrip)

                taxiMeterTxt.alpha = 1f
                taxiMeterExtraCl.alpha = 1f
                fareTaxiMeterCl.alpha = 1f
                taxiMeterCountCl.visibility = View.VISIBLE
                taxiMeterExtraCl.visibility = View.VISIBLE
                fareTaxiMeterCl.visibility = View.VISIBLE
                hideTaxiMeterBtn.visibility = View.VISIBLE
                hideTaxiMeterBtn.setImageResource(R.drawable.ic_eye_blue_48)
                taxiMeterHiding = false
                taxiMeterExtraCl.isClickable = true
                taxiMeterExtraInfTv3.text = getString(R.string.plus_)
                taxiMeterExtraInfTv3.alpha = 1f
                sendToClintCl.visibility = View.GONE
                openSendToClintBtn.visibility = View.GONE
                today = Calendar.getInstance()
                // The date for the receipt, as day/month/year without zero padding.
                todayString = "" + today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.YEAR)

                today = Calendar.getInstance()
                // Hour and minute are padded to two digits, so 9:05 becomes "09:05".
                hourNow = if (today.get(Calendar.HOUR_OF_DAY) < 10) "0" + today.get(Calendar.HOUR_OF_DAY) else today.get(Calendar.HOUR_OF_DAY).toString()
                minuteNow = if (today.get(Calendar.MINUTE) < 10) "0" + today.get(Calendar.MINUTE) else today.get(Calendar.MINUTE).toString()
                startTime = "$hourNow:$minuteNow"
            } else {

                // Stop branch: the end time is taken first, then the loops end and the bill is
                // totalled.
                today = Calendar.getInstance()
                hourNow = if (today.get(Calendar.HOUR_OF_DAY) < 10) "0" + today.get(Calendar.HOUR_OF_DAY) else today.get(Calendar.HOUR_OF_DAY).toString()
                minuteNow = if (today.get(Calendar.MINUTE) < 10) "0" + today.get(Calendar.MINUTE) else today.get(Calendar.MINUTE).toString()
                endTime = "$hourNow:$minuteNow"

                // Clearing the flag first lets the fare, price and location loops end at their
                // next check; the two calls below then interrupt the fare and price threads.
                taxiMeterStart = false
                checkFareFun()
                timeTaxiMeterCm.stop()
                timeAddFun()
                startTaxiMeterBtn.text = getString(R.string.startTrip)

                // If either text does not parse as a number, the stack trace is printed and the
                // meter text stays as it was.
                try {
                    clintMeterPrice = taxiMeterTxt.text.toString()
                    clintExtrasPrice = taxiMeterExtrasTv.text.toString()
                    // The total is the meter text plus the extras text, rounded to one decimal.
                    // For example, 30.14 and 4.8 sum to about 34.94, which is shown as 34.9.
                    val totalPrice = (taxiMeterTxt.text.toString().toDouble() + taxiMeterExtrasTv.text.toString().toDouble())
                    taxiMeterTxt.text = BigDecimal(totalPrice).setScale(1, RoundingMode.HALF_EVEN).toString()
                    // The note that extras are included appears only when some extra was charged.
                    if(taxiMeterExtrasTv.text.toString().toDouble() > 0.0){
                        incloudExtrasTv.visibility = View.VISIBLE
                    }else {incloudExtrasTv.visibility = View.GONE}
                }catch (error: Exception){ error.printStackTrace()}

                // The extras panel closes and can no longer be opened, because the total is now
                // final.
                extraTaxiMeterCl.visibility = View.GONE
                taxiMeterExtraCl.isClickable = false
                taxiMeterExtraInfTv3.alpha = 0f
                // Both the listener registration and the background location service end here.
                stopLocationFun()
                stopLocationServiceFun()


                // Builds the receipt and binds the send buttons.
                sendToClintFun()
            }
        }
    }

    /**
     * Shows the button that opens the send panel and builds the receipt from the driver fields,
     * trip times, fare tier and prices. It runs at stop and again when a send channel is chosen,
     * so driver details edited since then are picked up.
     */
    @SuppressLint("SetTextI18n")
    private fun allTrioInfoFinishedFun(){
        openSendToClintBtn.visibility = View.VISIBLE
        openSendToClintBtn.setOnClickListener {
            sendToClintCl.visibility = View.VISIBLE
            openSendToClintBtn.visibility = View.GONE
        }
        //Prefernces
        premiumStatus = pref.getPremiumStatusFun()
        premiumPlusStatus = pref.getPremiumPlusStatusFun()

        // Without premium plus, the send panel and its open button disappear after 20 seconds.
        if (!premiumPlusStatus){
            Handler(Looper.getMainLooper()).postDelayed({
                sendToClintCl.visibility = View.GONE
                openSendToClintBtn.visibility = View.GONE
            }, 20000)
        }

        // Each driver line appears only when its field has text, and each line ends with a
        // newline.
        driverName = if (driverNameEv.text.toString() != "")" נהג: " + driverNameEv.text + "\n" else ""
        bizId = if (bizIdEv.text.toString() != "")" ע.מ: " + bizIdEv.text + "\n" else ""
        carId = if (carNumberTaxiMeterEv.text.toString() != "")" מ.רישוי: " + carNumberTaxiMeterEv.text + "\n" else ""
        tripDate = " תאריך נסיעה: $todayString \n"
        tripStartTime = " שעת התחלה: $startTime \n"
        tripEndTime = " שעת סיום: $endTime \n"
        fare = " תעריף: ${taxiMeterFareTxtTv.text}\n"
        meterPrice = " מחיר נסיעה: $clintMeterPrice \n"
        // The extras line is left out when the captured extras text is "0".
        extrasPrice = if (clintExtrasPrice != "0")" תוספות: $clintExtrasPrice \n" else ""
        // By now the meter text holds the rounded total written by the stop branch.
        totalPrice = " שולם: ${taxiMeterTxt.text} \n"
        sendToClintReceipt= "$driverName$bizId$carId$tripDate$tripStartTime$tripEndTime$fare$meterPrice$extrasPrice$totalPrice"
        closeKeyboardFun()
    }

    /**
     * Resets the send panel, then binds three channel buttons. Each one stores the driver details;
     * premium-plus users then get the input field, a highlight on the chosen channel and a send
     * icon bound to that channel, while others get a toast. Because sendToClintIv is bound again
     * on each channel tap, the channel chosen last decides what send does.
     */
    @SuppressLint("SetTextI18n")
    private fun sendToClintFun(){
        allTrioInfoFinishedFun()
        sendCl.visibility = View.GONE
        whatsappSendToClintIV.alpha = 1f
        whatsappBizSendToClintIV.alpha = 1f
        emailSendToClintIV.alpha = 1f

        //Prefernces
        premiumStatus = pref.getPremiumStatusFun()
        premiumPlusStatus = pref.getPremiumPlusStatusFun()
        
        whatsappSendToClintIV.setOnClickListener {
            pref.setDriverNameFun(driverNameEv.text.toString())
            pref.setBizNumberFun(bizIdEv.text.toString())
            pref.setCarNumberFun(carNumberTaxiMeterEv.text.toString())
            // This flag is the value read when the stop branch ran; it is not read again on tap.
            if (premiumPlusStatus) {
                phoneNumberEv.inputType = InputType.TYPE_CLASS_PHONE
                phoneNumberEv.hint = getString(R.string.add_number)
                countryZipNumberEv.visibility = View.VISIBLE
                phoneNumberEv.text.clear()
                sendCl.visibility = View.VISIBLE
                whatsappSendToClintIV.alpha = 1f
                whatsappBizSendToClintIV.alpha = 0.4f
                emailSendToClintIV.alpha = 0.4f
                // Rebuilt so the receipt uses the driver details as they are typed now.
                allTrioInfoFinishedFun()
                sendToClintIv.setOnClickListener {
                    // The country code and the number are joined with no separator and used as the
                    // phone parameter.
                    val contact = "${countryZipNumberEv.text}${phoneNumberEv.text}"
                    val sendIntent = Intent(Intent.ACTION_VIEW)
                    sendIntent.setPackage("com.whatsapp")
                    // The receipt is URL-encoded as UTF-8 so that its line breaks and non-Latin
                    // text survive in the query.
                    sendIntent.data = Uri.parse("https://api.whatsapp.com/send?phone=$contact&text=" + URLEncoder.encode(sendToClintReceipt,"UTF-8")
                    )
                    // Fewer than 8 characters counts as no number and shows a toast instead.
                    if (contact.length > 7) {
                        // When no installed app handles the intent for this package, the app's
                        // store page opens instead.
                        if (sendIntent.resolveActivity(packageManager) != null) {
                            try {
                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(sendIntent)
                                closeKeyboardFun()
                            } catch (error: Exception) {
                                error.printStackTrace()
                            }
                        } else {
                            try {
                                val moveToPlayStore = Intent(Intent.ACTION_VIEW)
                                moveToPlayStore.data = Uri.parse("market://details?id=com.whatsapp")
                                moveToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                try {
                                    startActivity(moveToPlayStore)
                                    closeKeyboardFun()
                                } catch (error: Exception) {
                                    error.printStackTrace()
                                }
                            } catch (error: Exception) {
                                error.printStackTrace()
                            }
                        }
                    } else {
                        val toast = Toast.makeText(this, getString(R.string.add_phone_number), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                        toast.show()
                    }
                }
            } else {
                val toast = Toast.makeText(this, getString(R.string.platinum_only), Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                toast.show()
            }
        }

        // Same flow as the button above, sent to the business app's package.
        whatsappBizSendToClintIV.setOnClickListener {
            pref.setDriverNameFun(driverNameEv.text.toString())
            pref.setBizNumberFun(bizIdEv.text.toString())
            pref.setCarNumberFun(carNumberTaxiMeterEv.text.toString())
            if (premiumPlusStatus) {
                phoneNumberEv.inputType = InputType.TYPE_CLASS_PHONE
                phoneNumberEv.hint = getString(R.string.add_number)
                countryZipNumberEv.visibility = View.VISIBLE
                phoneNumberEv.text.clear()
                sendCl.visibility = View.VISIBLE
                whatsappSendToClintIV.alpha = 0.4f
                whatsappBizSendToClintIV.alpha = 1f
                emailSendToClintIV.alpha = 0.4f
                allTrioInfoFinishedFun()
                sendToClintIv.setOnClickListener {
                    val contact = "${countryZipNumberEv.text}${phoneNumberEv.text}"
                    val sendIntent = Intent(Intent.ACTION_VIEW)
                    sendIntent.setPackage("com.whatsapp.w4b")
                    sendIntent.data = Uri.parse("https://api.whatsapp.com/send?phone=$contact&text=" + URLEncoder.encode(sendToClintReceipt, "UTF-8")
                    )
                    if (contact.length > 7) {
                        if (sendIntent.resolveActivity(packageManager) != null) {
                            try {
                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                startActivity(sendIntent)
                                closeKeyboardFun()
                            } catch (error: Exception) {
                                error.printStackTrace()
                            }
                        } else {
                            try {
                                val moveToPlayStore = Intent(Intent.ACTION_VIEW)
                                moveToPlayStore.data =
                                    Uri.parse("market://details?id=com.whatsapp.w4b")
                                moveToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                try {
                                    startActivity(moveToPlayStore)
                                    closeKeyboardFun()
                                } catch (error: Exception) {
                                    error.printStackTrace()
                                }
                            } catch (error: Exception) {
                                error.printStackTrace()
                            }
                        }
                    } else {
                        val toast = Toast.makeText(this, getString(R.string.add_phone_number), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                        toast.show()
                    }
                }
            } else {
                val toast = Toast.makeText(this, getString(R.string.platinum_only), Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                toast.show()
            }
        }
        
        // Email channel: the same input field takes an address, and the country code field is
        // hidden.
        emailSendToClintIV.setOnClickListener {
            if(premiumPlusStatus){
                phoneNumberEv.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                phoneNumberEv.hint = getString(R.string.add_email)
                countryZipNumberEv.visibility = View.GONE
                pref.setDriverNameFun(driverNameEv.text.toString())
                pref.setBizNumberFun(bizIdEv.text.toString())
                pref.setCarNumberFun(carNumberTaxiMeterEv.text.toString())
                phoneNumberEv.text.clear()
                sendCl.visibility = View.VISIBLE
                whatsappSendToClintIV.alpha = 0.4f
                whatsappBizSendToClintIV.alpha = 0.4f
                emailSendToClintIV.alpha = 1f
                allTrioInfoFinishedFun()
                sendToClintIv.setOnClickListener{
                    // Any non-empty text is accepted as the address.
                    val email = phoneNumberEv.text.toString()
                    val emailText = phoneNumberEv.text
                    if(emailText.isNotEmpty()) {
                        try {
                            val subject = getString(R.string.send_email_subject)
                            val intent = Intent(Intent.ACTION_SENDTO)
                            // Builds a mailto URI with the address, subject and body each
                            // percent-encoded; ACTION_SENDTO with mailto leaves the chooser to
                            // apps that handle email.
                            intent.data = Uri.parse(
                                "mailto:" + Uri.encode(
                                    email
                                ) + "?subject=" + Uri.encode(
                                    subject
                                ) + "&body=" + Uri.encode(sendToClintReceipt)
                            )

                            startActivity(Intent.createChooser(intent, "Send mail..."))
                            closeKeyboardFun()
                        } catch (error: Exception) {
                            error.printStackTrace()
                        }
                    }else {
                        val toast = Toast.makeText(this, getString(R.string.please_add_email), Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                        toast.show()
                    }
                }
            } else {
                val toast = Toast.makeText(this, getString(R.string.platinum_only), Toast.LENGTH_SHORT)
                toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
                toast.show()
            }
        }
    }
    
    /**
     * Resets trip state before a new trip. It re-runs the price and preference setup, zeroes
     * distance, time and extras, and removes the highlight from every extra button.
     */
    @SuppressLint("SetTextI18n")
    private fun clearDataFun(){

        // The database read started here may answer after this method returns; its callback then
        // changes the shown start price only while finalTime is still 0.
        prefFirebaseAndStartFun()
        dist = 0.0
        distCalculator = 0.0
        distFinal = 0.0
        // The next trip's first 15 m jump is again treated as an anchor only.
        firstNoCount = 1
        // The meter starts from the start price known now, even before the read above answers.
        finalTime = 0.0f
        taxiMeterTxt.text = BigDecimal(startMeterPrice).setScale(1, RoundingMode.HALF_EVEN).toString()

        distTaxiMeterTV.text = getString(R.string._0)

        isOrder = false
        isBaggageNumber = 0
        isAirport = false
        isRmon = false
        isHifaPort = false
        isCarmel1 = false
        isCarmel2 = false
        isRoad6 = false
        isRoad6North = false

        totalOrderPrice = 0.0
        totalAirPortPrice = 0.0
        totalRmonPrice = 0.0
        totalHifaPortPrice = 0.0
        totalCarmelPrice = 0.0
        totalRoad6Price = 0.0
        totalRoad6NorthPrice = 0.0
        totalBaggagePrice = 0.0
        totalExtraPrice = 0.0

        // The extras display and all of their totals start from zero.
        taxiMeterExtrasTv.text = getString(R.string._0)

        odrerTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        airportTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        hifaPortTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        rmonTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        road6TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        road6NorthTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        carmel1TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        carmel2TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        baggageTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)


        phoneNumberEv.text.clear()
        closeKeyboardFun()
    }

    /**
     * Binds the extras panel toggle, each route extra and the baggage button. Every toggle stores
     * its amount in its own total field and calls extraResultFun to rebuild the sum.
     */
    private fun extrasFun(){
        //Prefernces

        premiumStatus = pref.getPremiumStatusFun()
        premiumPlusStatus = pref.getPremiumPlusStatusFun()

        // Tapping the extras bar opens or closes the panel; without premium, an opened panel
        // closes itself after 10 seconds.
        taxiMeterExtraCl.setOnClickListener {
            if (extraTaxiMeterCl.visibility != View.VISIBLE){
                if (premiumStatus){

                    extraTaxiMeterCl.visibility = View.VISIBLE
                    taxiMeterExtraInfTv3.text = getString(R.string.minus_)
                }else{
                    extraTaxiMeterCl.visibility = View.VISIBLE
                    taxiMeterExtraInfTv3.text = getString(R.string.minus_)
                    Handler(Looper.getMainLooper()).postDelayed({
                        extraTaxiMeterCl.visibility = View.GONE
                        taxiMeterExtraInfTv3.text = getString(R.string.plus_)
                    }, 10000)
                }
            }else{
                extraTaxiMeterCl.visibility = View.GONE
                taxiMeterExtraInfTv3.text = getString(R.string.plus_)
            }
        }

        // The first tap adds the order price and the second removes it; the other single extras
        // below follow the same pattern.
        odrerTxiMeterTv.setOnClickListener {
            if (!isOrder){
                isOrder = true
                odrerTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                totalOrderPrice = orderPrice
            }else{
                isOrder = false
                odrerTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalOrderPrice = 0.0
            }
            extraResultFun()
        }

        airportTxiMeterTv.setOnClickListener {
            if (!isAirport){
                isAirport = true
                airportTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                totalAirPortPrice = airPortPrice
            }else{
                isAirport = false
                airportTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalAirPortPrice = 0.0
            }
            extraResultFun()
        }

        rmonTxiMeterTv.setOnClickListener {
            if (!isRmon){
                isRmon = true
                rmonTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                totalRmonPrice = rmonPrice
            }else{
                isRmon = false
                rmonTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalRmonPrice = 0.0
            }
            extraResultFun()
        }

        hifaPortTxiMeterTv.setOnClickListener {
            if (!isHifaPort){
                isHifaPort = true
                hifaPortTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                totalHifaPortPrice = hifaPortPrice
            }else{
                isHifaPort = false
                hifaPortTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalHifaPortPrice = 0.0
            }
            extraResultFun()
        }

        // Carmel 1 and Carmel 2 share totalCarmelPrice and exclude each other. Choosing one clears
        // the other's flag and highlight and overwrites the shared total.
        carmel1TxiMeterTv.setOnClickListener {
            if (!isCarmel1){
                isCarmel1 = true
                carmel1TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                isCarmel2 = false
                carmel2TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalCarmelPrice = carmel1Price
            }else{
                isCarmel1 = false
                carmel1TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalCarmelPrice = 0.0
            }
            extraResultFun()
        }

        carmel2TxiMeterTv.setOnClickListener {
            if (!isCarmel2){
                isCarmel2 = true
                carmel2TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                isCarmel1 = false
                carmel1TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalCarmelPrice = carmel2Price
            }else{
                isCarmel2 = false
                carmel2TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalCarmelPrice = 0.0
            }
            extraResultFun()
        }

        road6TxiMeterTv.setOnClickListener {
            if (!isRoad6){
                isRoad6 = true
                road6TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                totalRoad6Price = road6Price
            }else{
                isRoad6 = false
                road6TxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalRoad6Price = 0.0
            }
            extraResultFun()
        }

        road6NorthTxiMeterTv.setOnClickListener {
            if (!isRoad6North){
                isRoad6North = true
                road6NorthTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                totalRoad6NorthPrice = road6NorthPrice
            }else{
                isRoad6North = false
                road6NorthTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
                totalRoad6NorthPrice = 0.0
            }
            extraResultFun()
        }

        // Opens the 0–9 pad, binds its buttons and highlights the button for the current count; at
        // 0, and for any other value, all buttons are shown plain.
        baggageTxiMeterTv.setOnClickListener {
            baggageNmbersCl.visibility = View.VISIBLE
            baggageCountFun()
            when (isBaggageNumber) {
                1 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
                2 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
                3 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
                4 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
                5 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
                6 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
                7 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
                8 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
                9 -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                }
                else -> {
                    _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                    _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
                }
            }
        }
    }

    private fun baggageCountFun(){
        _0BTv.setOnClickListener {
            // Tapping 0 clears the bag count in either case; only its highlight depends on whether
            // bags were set before.
            if (isBaggageNumber != 0){
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _0BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else{
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _0BTv.setBackgroundResource(R.drawable.taxi_meter_button)}
            extraResultFun()
        }

        // A new count replaces the old one at count times baggagePrice, and tapping the same count
        // again clears it. For example, 3 bags at 4.33 add 12.99.
        _1BTv.setOnClickListener {
            if (isBaggageNumber != 1){
                totalBaggagePrice = 1 * baggagePrice
                isBaggageNumber = 1
                _1BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else{
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _1BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }

        _2BTv.setOnClickListener {
            if (isBaggageNumber != 2){
                totalBaggagePrice = 2 * baggagePrice
                isBaggageNumber = 2
                _2BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else{
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _2BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }

        _3BTv.setOnClickListener {
            if (isBaggageNumber != 3){
                totalBaggagePrice = 3 * baggagePrice
                isBaggageNumber = 3
                _3BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else {
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _3BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }

        _4BTv.setOnClickListener{
            if (isBaggageNumber != 4){
                totalBaggagePrice = 4 * baggagePrice
                isBaggageNumber = 4
                _4BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else {
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _4BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }

        _5BTv.setOnClickListener {
            if (isBaggageNumber != 5){
                _5BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
                totalBaggagePrice = 5 * baggagePrice
                isBaggageNumber = 5
            }else {
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _5BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }

        _6BTv.setOnClickListener {
            if (isBaggageNumber != 6){
                totalBaggagePrice = 6 * baggagePrice
                isBaggageNumber = 6
                _6BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else {
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _6BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }

        _7BTv.setOnClickListener {
            if (isBaggageNumber != 7){
                totalBaggagePrice = 7 * baggagePrice
                isBaggageNumber = 7
                _7BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else {
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _7BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }

        _8BTv.setOnClickListener {
            if (isBaggageNumber != 8){
                totalBaggagePrice = 8 * baggagePrice
                isBaggageNumber = 8
                _8BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else {
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _8BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }

        _9BTv.setOnClickListener {
            if (isBaggageNumber != 9){
                totalBaggagePrice = 9 * baggagePrice
                isBaggageNumber = 9
                _9BTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
            }else {
                totalBaggagePrice = 0.0
                isBaggageNumber = 0
                _9BTv.setBackgroundResource(R.drawable.taxi_meter_button)
            }
            extraResultFun()
        }
    }

    /**
     * Closes the pad, marks the baggage button when any bags are set, and shows the sum of all
     * extras with one decimal.
     */
    private fun extraResultFun(){
        baggageNmbersCl.visibility = View.GONE
        if (isBaggageNumber > 0){
            baggageTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_pressed_button)
        }else{
            baggageTxiMeterTv.setBackgroundResource(R.drawable.taxi_meter_button)
        }
        // For example, an order at 4.84 plus 3 bags at 12.99 sum to 17.83, which is shown as 17.8.
        totalExtraPrice = totalOrderPrice + totalAirPortPrice + totalRmonPrice + totalHifaPortPrice + totalCarmelPrice + totalRoad6Price + totalRoad6NorthPrice + totalBaggagePrice

        taxiMeterExtrasTv.text = BigDecimal(totalExtraPrice).setScale(1, RoundingMode.HALF_EVEN).toString()
    }

    /**
     * Fades the meter, extras and fare to invisible and back; the trip keeps running while they
     * are hidden.
     */
    private fun hideTaxiMeterFun(){
        hideTaxiMeterBtn.setOnClickListener {
            if(!taxiMeterHiding){
                taxiMeterHiding = true
                hideTaxiMeterBtn.setImageResource(R.drawable.ic_eye_white_48)
                taxiMeterTxt.alpha = 0f
                taxiMeterExtraCl.alpha = 0f
                fareTaxiMeterCl.alpha = 0f
                extraTaxiMeterCl.visibility = View.GONE
                taxiMeterExtraInfTv3.text = getString(R.string.plus_)
            }else{
                taxiMeterHiding = false
                hideTaxiMeterBtn.setImageResource(R.drawable.ic_eye_blue_48)
                taxiMeterTxt.alpha = 1f
                taxiMeterExtraCl.alpha = 1f
                fareTaxiMeterCl.alpha = 1f
            }
        }
    }

    // picks fare 1, 2 or 3 from the day of week, holiday dates and the time of day
    private fun checkFareFun(){
        // On start, a new thread recomputes the fare tier twice a second. On stop, the running
        // thread is interrupted, and the cleared flag also ends its loop.
        if (taxiMeterStart){
            // The three flags are local to the thread and hold the tier chosen on the current
            // pass.
            fare1or2or3Thread = Thread {
                var fare1Flag = false
                var fare2Flag = false
                var fare3Flag = false
                try{
                    // The bounds are parsed once per trip in the same "HH:mm" format as
                    // currentTime, so both sit on the same base date and only the minutes of the
                    // day are compared.
                    time0559 = sdf.parse("05:59")
                    time0600 = sdf.parse("06:00")
                    time1600 = sdf.parse("16:00")
                    time1601 = sdf.parse("16:01")
                    time1900 = sdf.parse("19:00")
                    time1901 = sdf.parse("19:01")
                    time2100 = sdf.parse("21:00")
                    time2101 = sdf.parse("21:01")
                    time2300 = sdf.parse("23:00")
                    time2301 = sdf.parse("23:01")
                    time2359 = sdf.parse("23:59")
                    time0000 = sdf.parse("00:00")
                    // Each pass repeats the date, holiday and tier checks, so a trip that crosses
                    // 21:00 or midnight changes tier partway through.
                    while (taxiMeterStart){
                        timeNow= Calendar.getInstance().time
                        // Seconds are dropped, so 16:00:45 compares as 16:00; windows that end at
                        // one minute and resume at the next therefore leave no gap.
                        currentTime = sdf.parse(sdf.format(timeNow.time))

                        today.get(Calendar.DAY_OF_MONTH)
                        today.get(Calendar.MONTH)
                        today.get(Calendar.YEAR)
                        // The listener is added once and keeps the dates current until onDestroy.
                        if (holidayListener == null) holidayListener = myRef.addValueEventListener(object : ValueEventListener {
                            override fun onDataChange(snapshot: DataSnapshot) {
                                holidayEveDate = snapshot.child("holidayEveDate").value.toString()
                                holidayDate = snapshot.child("holidayDate").value.toString()
                                holidayLastNigtDate = snapshot.child("holidayLastNigtDate").value.toString()
                            }
                            override fun onCancelled(error: DatabaseError) {}
                        })
                        // A fresh date is taken on each pass so that a trip running past midnight
                        // switches to the new day.
                        today = Calendar.getInstance()
                        // Built in the same unpadded format that the holiday strings are searched
                        // for.
                        val todayDate = "" + today.get(Calendar.DAY_OF_MONTH) + "/" + (today.get(Calendar.MONTH) + 1) + "/" +  today.get(Calendar.YEAR)
                        // The order of checks gives a holiday eve priority over a holiday, and a
                        // holiday priority over the night after; the night-after case counts only
                        // before 06:00.
                        if (holidayEveDate.contains(todayDate)){
                            holidayEve = true
                            holiday = false
                            holidayLastNigt = false
                        }else if(holidayDate.contains(todayDate)){
                            holidayEve = false
                            holiday = true
                            holidayLastNigt = false
                        }else if(holidayLastNigtDate.contains(todayDate) && currentTime.before(time0600)){
                            holidayEve = false
                            holiday = false
                            holidayLastNigt = true
                        }else{
                            holidayEve = false
                            holiday = false
                            holidayLastNigt = false
                        }
                        // A plain day uses the calendar weekday. A holiday eve is priced as
                        // Friday, a holiday as Saturday, and the night after a holiday, before
                        // 06:00, as Sunday.
                        if (!holidayEve && !holiday && !holidayLastNigt){
                            today = Calendar.getInstance()
                            correctDay = today[Calendar.DAY_OF_WEEK]
                        }else if (holidayEve && !holiday && !holidayLastNigt){
                            correctDay = friday
                        }else if (holiday && !holidayEve){
                            correctDay = saturday
                        }else if (!holidayEve && !holiday && holidayLastNigt){
                            correctDay = sunday
                        }
                        // Fare 1 covers Sunday to Thursday 06:00–21:00 and Friday 06:00–16:00,
                        // bounds included. Fare 2 covers Sunday to Wednesday 21:01–23:59, Thursday
                        // 21:01–23:00, Monday to Thursday 00:00–05:59, Friday 16:01–21:00 and
                        // Saturday 06:00–19:00. Everything else is fare 3. For example, Tuesday
                        // 14:30 gives 1, Friday 17:30 gives 2, and Friday 22:00, Saturday 20:00,
                        // Sunday 03:00 and Thursday 23:30 each give 3.
                        if (correctDay == sunday && currentTime >= time0600 && currentTime <= time2100 ||
                            correctDay == monday && currentTime >= time0600 && currentTime <= time2100 ||
                            correctDay == tuesday && currentTime >= time0600 && currentTime <= time2100 ||
                            correctDay == wednesday && currentTime >= time0600 && currentTime <= time2100 ||
                            correctDay == thursday && currentTime >= time0600 && currentTime <= time2100 ||
                            correctDay == friday && currentTime >= time0600 && currentTime <= time1600){
                            // fare number 1
                            fare1Flag = true
                            fare2Flag = false
                            fare3Flag = false
                        } else if (correctDay == sunday && currentTime >= time2101 &&  currentTime <= time2359 ||
                            correctDay == monday && currentTime >= time0000 && currentTime <= time0559 ||
                            correctDay == monday && currentTime >= time2101 && currentTime <= time2359 ||
                            correctDay == tuesday && currentTime >= time0000 && currentTime <= time0559 ||
                            correctDay == tuesday && currentTime >= time2101 && currentTime <= time2359 ||
                            correctDay == wednesday && currentTime >= time0000 && currentTime <= time0559 ||
                            correctDay == wednesday && currentTime >= time2101 && currentTime <= time2359 ||
                            correctDay == thursday && currentTime >= time0000 && currentTime <= time0559 ||
                            correctDay == thursday && currentTime >= time2101 && currentTime <= time2300 ||
                            correctDay == friday && currentTime >= time1601 && currentTime <= time2100 ||
                            correctDay == saturday && currentTime >= time0600 && currentTime <= time1900){
                            //fare number 2
                            fare1Flag = false
                            fare2Flag = true
                            fare3Flag = false
                        } else {
                            // fare number 3
                            fare1Flag = false
                            fare2Flag = false
                            fare3Flag = true
                        }
                        // The prices and the label are set together on the UI thread, the same
                        // thread that runs the price tick, so a tick never sees timePrice and
                        // kmPrice from different tiers.
                        this@TaxiMeterActivity.runOnUiThread{
                            when {
                                fare3Flag -> {
                                    // Twelve 5-second ticks make one minute; at a price3 of 2.34,
                                    // each tick adds 0.195.
                                    timePrice = price3 / 12
                                    kmPrice = price3 / 1000
                                    taxiMeterFareTxtTv.text = getString(R.string._3)
                                }
                                fare2Flag -> {
                                    timePrice = price2 / 12
                                    kmPrice = price2 / 1000
                                    taxiMeterFareTxtTv.text = getString(R.string._2)
                                }
                                fare1Flag -> {
                                    timePrice = price1 / 12
                                    kmPrice = price1 / 1000
                                    taxiMeterFareTxtTv.text = getString(R.string._1)
                                }
                            }
                        }
                        // A half-second pause; an interrupt here leaves the loop through the outer
                        // catch.
                        Thread.sleep(500)
                    }
                }catch (error: Exception){}
            }
            // A new thread is created on each start, and stop interrupts only the latest one.
            fare1or2or3Thread!!.start()
        }else {
            if (fare1or2or3Thread != null){
                fare1or2or3Thread?.interrupt()
            }
        }
    }

    /**
     * A back press clears the trip flag, then leaves through loadMainActivity, which also stops
     * the threads and GPS.
     */
    override fun onBackPressed() {
        taxiMeterStart = false
        super.onBackPressed()
        loadMainActivity()
    }

    /**
     * The on-screen back button takes the same exit path without going through a back press.
     */
    private fun backButtonFun(){
        taxiMeterBackBtn.setOnClickListener {
            loadMainActivity()
        }
    }

    override fun onDestroy() {
        // Also when the screen goes without the back paths, as on rotation, the trip loops, ads,
        // GPS updates and the holiday listener stop with it.
        taxiMeterStart = false
        threadTime?.interrupt()
        threadAd?.interrupt()
        stopLocationFun()
        holidayListener?.let { myRef.removeEventListener(it) }
        super.onDestroy()
    }

    /**
     * The exit path clears the trip flag, interrupts each background thread, stops GPS updates and
     * the location service, then closes the screen with a slide animation.
     */
    private fun loadMainActivity(){
        taxiMeterStart = false
        if (fare1or2or3Thread != null){fare1or2or3Thread?.interrupt()}
        if (userLocationThread != null){userLocationThread?.interrupt()}
        if (threadTime != null){threadTime?.interrupt()}
        if (threadAd != null){threadAd?.interrupt()}
        stopLocationFun()
        stopLocationServiceFun()
        this.finish()
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    //every five seconds adds the time price, plus the distance price once it passes the threshold
    private fun timeAddFun(){
        // Each tick runs on the UI thread. It reads the meter text, adds the tick's time price,
        // adds metered distance once that is worth more than 0.167, and writes the result back
        // with two decimals.
        if (taxiMeterStart){
            threadTime = Thread{
                try {
                    while (taxiMeterStart){
                        // The sleep comes first, so the first charge lands 5 seconds after start;
                        // an interrupt during the sleep ends the thread.
                        Thread.sleep(5000)
                        this@TaxiMeterActivity.runOnUiThread {
                            // An empty meter text skips the charge for that tick.
                            if (taxiMeterTxt.text.toString().isNotEmpty()){
                                try {
                                    val lastPrice = taxiMeterTxt.text.toString().toDouble()
                                    val distPrice =  distCalculator * kmPrice
                                    // Distance is billed in chunks. At fare 1 (0.00167 per metre),
                                    // 0.167 takes just over 100 m; with 120 m pending, 0.2004 is
                                    // added and the pending metres reset. Below the threshold, the
                                    // metres carry over to later ticks.
                                    if (distPrice > 0.167){
                                        price = lastPrice + timePrice + distPrice
                                        distCalculator = 0.0
                                    }else{
                                        price = lastPrice +  timePrice
                                    }
                                    // At fare 1 with no distance, 10.7 + 0.13917 = 10.83917, which
                                    // is written as 10.84 and read back on the next tick.
                                    taxiMeterTxt.text = BigDecimal(price).setScale(2, RoundingMode.HALF_EVEN).toString()
                                    // This counts the trip's billed seconds, 5 per tick.
                                    finalTime += 5.0f
                                } catch (error: Exception) {error.printStackTrace()}
                            }
                            // The network banner is refreshed on every tick.
                            checkInternetFun()
                        }
                    }
                }catch (error: InterruptedException){}
            }
            threadTime!!.start()
        }else {
            // Stop only interrupts the thread; the cleared flag also ends its loop.
            if (threadTime != null){
                threadTime?.interrupt()
            }
        }
    }

    private fun closeKeyboardFun(){
        // Hides the soft keyboard after sending or resetting.
        val imn: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // With no focused view, the token is null.
        imn.hideSoftInputFromWindow(this.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }


    //GPS Location Services Start
    private fun checkGpsPermissionFun() {
        // From Android 6 on, the permission is checked at run time. Without it, a request is shown
        // and tracking starts from onRequestPermissionsResult. On older versions only the listener
        // starts, and this path does not start the location service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), accessLocation)
                return
            }
            getUserLocationFun()
            startLocationServiceFun()
            return
        }
        getUserLocationFun()
    }

    /**
     * When the permission is granted, the listener and the service start; a denial, or an empty
     * result, closes the screen through loadMainActivity.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == accessLocation) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getUserLocationFun()
                startLocationServiceFun()
            } else {
                loadMainActivity()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //here the app start the gps Tracker and let it work in the background
    private fun startLocationServiceFun(){
        // Starts LocationService; a failure is printed and the trip goes on.
        val intent = Intent(this, LocationService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startService(intent)
        }catch (error: Exception){
            error.printStackTrace()
        }
    }

    private fun stopLocationServiceFun(){
        val intent = Intent(this, LocationService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { stopService(intent)
        }catch (error: Exception){error.printStackTrace()
        }
    }

    private fun stopLocationFun(){
        try {
            // The manager is null until tracking has started once; any exception from removal is
            // printed.
            if (locationManager != null) locationManager!!.removeUpdates(newUserLocationListener)
        }catch(error: Exception){error.printStackTrace() }
    }


    /**
     * Registers a fresh listener for GPS updates, then starts a thread that turns the fixes into
     * distance. The new listener resets userLocation to 0,0 before the thread's constructor reads
     * it, so each trip starts from that point.
     */
    @SuppressLint("MissingPermission")
    fun getUserLocationFun(){
        newUserLocationListener = NewUserLocationListenerClass()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        if (locationManager != null){
            // 3 ms and 3 m are the minimum time and distance between updates.
            locationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                3L, 3F, newUserLocationListener)
        }
        // Built after the listener so that its init reads the point that was just reset.
        userLocationThread = NewUserThreadClass()
        userLocationThread!!.start()
    }

    /**
     * Polls userLocation every 200 ms while the trip flag is set and counts distance on the UI
     * thread, in steps of at least 15 m from the last anchor.
     */
    inner class NewUserThreadClass: Thread(){
        /**
         * oldLocation starts at 0,0, and newLocation copies the current userLocation, which is
         * also 0,0 right after a new listener is built.
         */
        init { try {
            oldLocation = Location("Start")
            oldLocation!!.longitude = 0.0
            oldLocation!!.latitude = 0.0
            newLocation = Location("Start")
            newLocation!!.latitude = (userLocation!!.latitude)
            newLocation!!.longitude = (userLocation!!.longitude)
            }catch (error: Exception){
            error.printStackTrace()}
        }
        override fun run() {
            while (taxiMeterStart){
                try {
                    // A non-zero distance means a fix different from the last one seen; an
                    // unchanged position is skipped.
                    if (oldLocation!!.distanceTo(userLocation) != 0f){
                        // This holds the listener's object, which the listener replaces rather
                        // than changes when the next fix arrives.
                        oldLocation = userLocation
                        this@TaxiMeterActivity.runOnUiThread {
                            // Steps under 15 m are ignored and the anchor stays put, so small
                            // jitter does not add up; a slow drift is counted once it passes 15 m
                            // from the anchor.
                            if (newLocation!!.distanceTo(userLocation) >= 15f){
                                // The first jump of a trip, from the 0,0 start to the first real
                                // fix, only moves the anchor and is never billed.
                                if (firstNoCount == 1){
                                    try {
                                        newLocation = userLocation
                                        newLocation!!.latitude = (userLocation!!.latitude)
                                        newLocation!!.longitude = (userLocation!!.longitude)
                                    }catch (error: Exception){error.printStackTrace()}
                                    firstNoCount -= 1
                                }else {
                                    try {
                                        // For example, a fix 40 m from the anchor adds 40 both to
                                        // the pending billed metres and to the trip total shown.
                                        dist = userLocation!!.distanceTo(newLocation).toDouble()
                                        // distCalculator is cleared when the price loop charges
                                        // it; distFinal is cleared only at the next trip start.
                                        distCalculator += dist
                                        distFinal  += dist
                                    }catch (error: Exception){error.printStackTrace()}
                                    try {
                                        // The anchor becomes the same object as userLocation, and
                                        // the two lines after this copy that object's own values
                                        // back into it. The listener assigns a new Location on the
                                        // next fix, so the anchor keeps this point.
                                        newLocation = userLocation
                                        newLocation!!.latitude = (userLocation!!.latitude)
                                        newLocation!!.longitude = (userLocation!!.longitude)
                                        // Metres are shown as km with three decimals, so 1234 m
                                        // shows as "1.234"; the multiply and divide by 100 leave
                                        // the value unchanged.
                                        distTaxiMeterTV.text = BigDecimal((distFinal * 100.0  / 100.0 ) / 1000 ).setScale(3, RoundingMode.HALF_EVEN).toDouble().toString()
                                    }catch (error: Exception){} }
                            }
                        }
                    }
                    // An interrupt is caught by the catch inside the loop, so only clearing
                    // taxiMeterStart ends this thread.
                    sleep(200)
                } catch (error: Exception){}
            }
        }}

    /**
     * Receives GPS fixes and provider changes; building one resets userLocation to 0,0.
     */
    inner class NewUserLocationListenerClass: LocationListener {
        init {
            userLocation = Location("Start")
            userLocation!!.longitude = 0.0
            userLocation!!.latitude = 0.0
        }
        override fun onLocationChanged(location: Location) {
            // Stores the fix; the next two lines write the location's own values back into it.
            userLocation = location
            userLocation!!.latitude = (location.latitude)
            userLocation!!.longitude = (location.longitude)
            // Converts m/s to km/h after cutting to whole m/s, so 13.9 m/s becomes 13, which gives
            // 46 km/h.
            taxiSpeed = ((location.speed.toInt() * 3600)/1000)
        }
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        /**
         * The GPS error text is hidden while the provider is on and shown when it is turned off.
         */
        override fun onProviderEnabled(provider: String) {
            gpsErrorTv.visibility = View.GONE
        }
        override fun onProviderDisabled(provider: String) {
            gpsErrorTv.visibility = View.VISIBLE
        }}

    //GPS Location Services End

}
