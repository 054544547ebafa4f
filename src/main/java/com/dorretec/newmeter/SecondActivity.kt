/*
 * Prices one trip on two meters side by side: an old meter with two fares and a new meter with
 * three. The trip's distance and minutes come from the launching intent. onCreate starts a
 * one-shot Firebase read of the new-meter rates, then reads preferences and intent data, prepares
 * sounds and animations, fills the fare views through priceFun, wires the back button, and starts
 * a thread that highlights the fare matching the current weekday and time. The fare text views are
 * the shared state: the extra-charge checkboxes and baggage buttons parse the shown totals, add or
 * subtract a charge, and write the result back, and sharing copies those same views into a
 * plain-text message. When the Firebase read returns, its rates replace the defaults and priceFun
 * runs again; ticked extras are taken off first and put back afterwards.
 */
package com.dorretec.newmeter

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.activity_second.*
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Keeps every price input in a mutable field; priceFun turns these into fare-view text, and the
 * listeners then edit that text in place.
 */
class SecondActivity : AppCompatActivity() {

    /**
     * All three are rewritten by priceFun on every run: _dist split at 15 km, and minutes per km
     * as _timeC / _dist.
     */
    private var distLessThan15km: Double = 0.0
    private var distMoreThan15Km: Double = 0.0
    private var timePireKm: Double = 0.0

    /**
     * Per-km rates for the old meter's two fares, below and above 15 km; priceFun picks them from
     * the minutes-per-km band before summing them into fare1FinalKmPrice and fare2FinalKmPrice.
     */
    private var fare1PriceUnder15km: Double = 0.0
    private var fare2PriceUnder15km: Double = 0.0
    private var fare1PriceMore15km: Double = 0.0
    private var fare2PriceMore15km: Double = 0.0
    private var fare1FinalKmPrice: Double = 0.0
    private  var fare2FinalKmPrice: Double = 0.0
    private var oldMeterDistAndTime1: Double = 0.0    //old meter first fair   no extra
    private var _distAndTime1: Double = 0.0    //new meter first fair   no meter start and no extra
    private var oldMeterDistAndTime2: Double = 0.0    //old meter second fair   no extra
    private var _distAndTime2: Double = 0.0   //new meter second fair   no meter start and no extra
    private var _distAndTime3: Double = 0.0    //new meter therd fair   no meter start and no extra
    private var fair1: Double = 0.0     //new meter first fair
    private var fair2: Double = 0.0     //new meter second fair
    private var fair3: Double = 0.0     //new meter therd fair
    /**
     * Read from the intent in prefAndDataFun; false when the key is absent, because
     * Bundle.getBoolean defaults to false.
     */
    private var noFair3Price: Boolean = false
    /**
     * Per-minute surcharge rates chosen from the minutes-per-km band, and those rates multiplied
     * by the trip minutes.
     */
    private var minPriceFare2 = 0.0
    private var minPriceFare1 = 0.0
    private var finalMinPrice1 = 0.0
    private var finalMinPrice2 = 0.0
    /**
     * Same numbers as the unrounded old-meter totals; the views show them rounded to one decimal.
     */
    private var oldFair1: Double = 0.0
    private var oldFair2: Double = 0.0
    /**
     * Read once from MyPreference; controls both the old meter block and the share checkboxes.
     */
    private var isOldMeterHide: Boolean = false
    private var toSendOldMeter: Boolean = false

    lateinit var adView: AdView

    /**
     * Stay null unless the intent carries the names; priceFun only adds the address lines when
     * both are set.
     */
    private var address1Name: String? = null
    private var address2Name: String? = null
    /**
     * Scratch copies of the shown totals, parsed from the fare views by each extra-charge listener
     * before it adds or subtracts.
     */
    private var _first: Double = 0.0
    private var _second: Double = 0.0
    private var _therd: Double = 0.0
    private var oldMeterFirst: Double = 0.0
    private var oldMeterSecond: Double = 0.0

    /**
     * Start, phone-order, baggage and airport charges and per-unit rates for the new meter; these
     * are defaults that the Firebase read overwrites, after which priceFun reruns.
     */
    private var newMeterStart: Double = 10.68
    private var newPhoneOrder: Double = 4.84
    private var newBaggagePrice: Double = 4.33
    private var newAirPort: Double = 5.00
    private var newPrice1: Double = 1.67
    private var newPrice2: Double = 2.00
    private var newPrice3: Double = 2.34

    /**
     * Old-meter charges are never reassigned in this class. extraPassenger is applied only to the
     * old meter's two fares.
     */
    private var oldMeterStart: Double = 12.40
    private var oldPhoneOrder: Double = 5.20
    private var extraPassenger: Double = 5.00
    private var oldBaggagePrice: Double = 4.40
    private var oldAirPort: Double = 5.00

    /**
     * Number of bags currently added; it decides whether the remove button is shown and how many
     * removals onDataChange replays.
     */
    private var _baggageInt: Int = 0

    /**
     * Which fare the time-of-day thread picked; set on that thread and read inside its
     * runOnUiThread block, with at most one set true by a completed check.
     */
    private var _fair1Check: Boolean = false
    private var _fair2Check: Boolean = false
    private var _fair3Check: Boolean = false

    /**
     * Parses and formats hours and minutes only, so every parsed time lands on the same calendar
     * day and comparing their getTime values compares time of day.
     */
    private val _sdf = SimpleDateFormat("HH:mm")
    private var _timeCheck = Calendar.getInstance().time
    /**
     * Captured when the activity object is built; the weekday check reads this instance, not a
     * fresh calendar.
     */
    private var _day = Calendar.getInstance()
    private var _currentTime = Calendar.getInstance().time
    /**
     * Trip distance and minutes from the intent, set in prefAndDataFun and only read afterwards.
     */
    private var _dist: Double = 0.0
    private var _timeC: Double = 0.0
    private val _sunday: Int = Calendar.SUNDAY
    private val _monday: Int = Calendar.MONDAY
    private val _tuesday: Int = Calendar.TUESDAY
    private val _wednesday: Int = Calendar.WEDNESDAY
    private val _thursday: Int = Calendar.THURSDAY
    private val _friday: Int = Calendar.FRIDAY
    private val saturday: Int = Calendar.SATURDAY
    /**
     * Placeholders; dayAndTimeOfTheWeekFun replaces each one with its parsed clock time before any
     * comparison.
     */
    private var time0559 : Date = Calendar.getInstance().time
    private var time0600 : Date = Calendar.getInstance().time
    private var time1600 : Date = Calendar.getInstance().time
    private var time1601 : Date = Calendar.getInstance().time
    private var time1900 : Date = Calendar.getInstance().time
    private var time1901 : Date = Calendar.getInstance().time
    private var time2100 : Date = Calendar.getInstance().time
    private var time2101 : Date = Calendar.getInstance().time
    private var time2300 : Date = Calendar.getInstance().time
    private var time2301 : Date = Calendar.getInstance().time
    private var time2359 : Date = Calendar.getInstance().time
    private var time0000 : Date = Calendar.getInstance().time

    /**
     * Set from MyPreference in prefAndDataFun, which runs before soundFun reads it.
     */
    private var soundStatus : Boolean = true

    private lateinit var firebase: FirebaseDatabase
    private lateinit var myRef: DatabaseReference
    /**
     * Created by soundFun and released in onDestroy.
     */
    private var click : MediaPlayer? = null
    private var errorMideaPlayer : MediaPlayer? = null
    private var bell : MediaPlayer? = null
    private var shareMessage : String = ""
    private var toSendNewMeter: Boolean = true

    private lateinit var pref: MyPreference
    private var premiumStatus : Boolean  = false

    /**
     * Kept so that loadMainActivity and onDestroy can interrupt the helper threads.
     */
    private var thradAd: Thread? = null
    private var dayAndTimeThread: Thread? = null



    /**
     * Converts the banner container width from pixels to dp and asks for an anchored adaptive
     * banner of that width in the current orientation.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adViewSecond.width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // The toInt truncates: 1080 px at density 2.75 is 392.7, which is passed on as 392 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Order matters here. prefAndDataFun sets _dist, _timeC and isOldMeterHide before priceFun and
     * sharePriceFun use them. firebaseFun only starts an asynchronous read, so priceFun first runs
     * with the default new-meter rates and runs again when the read returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_second)


        firebaseFun()
        prefAndDataFun()
        soundFun()
        animationFun()
        priceFun()
        closeSecondActivityFun()
        dayAndTimeOfTheWeekFun()
    }

    /**
     * Registers a one-shot listener on the database root. The try only covers registration:
     * parsing happens later inside onDataChange, where a missing or non-numeric child throws when
     * its text is turned into a Double.
     */
    private fun firebaseFun() {
        firebase = FirebaseDatabase.getInstance()
        myRef = firebase.reference

        try {
            val postListener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A read that comes back after the screen is gone has nothing to price.
                    if (isDestroyed) return
                    // Extras ticked and bags added before the read are taken off here and put back
                    // at the fetched rates once priceFun has rebuilt the totals.
                    val ticked = listOf(checkBoxOrder, checkBox3PassngerSeconActiv, checkBoxAirPort1).filter { it.isChecked }
                    // Copied first, because the removals below bring _baggageInt down to 0.
                    val bags = _baggageInt
                    // Unchecking fires each box's listener, which subtracts that extra's charge
                    // from the shown totals. Each performClick on the remove button takes one
                    // bag's charge off and lowers _baggageInt.
                    ticked.forEach { it.isChecked = false }
                    repeat(bags) { removeBaggageBtn.performClick() }

                    //  get  all price and set to global vriabel
                    newMeterStart = dataSnapshot.child("startMeterPrice").value.toString().toDouble()

                    newPhoneOrder = dataSnapshot.child("order").value.toString().toDouble()

                    newBaggagePrice = dataSnapshot.child("baggagePrice").value.toString().toDouble()

                    newAirPort = dataSnapshot.child("airPort").value.toString().toDouble()

                    newPrice1 = dataSnapshot.child("price1").value.toString().toDouble()

                    newPrice2 = dataSnapshot.child("price2").value.toString().toDouble()

                    newPrice3 = dataSnapshot.child("price3").value.toString().toDouble()

                    // priceFun rewrites every fare view from scratch and sets the listeners again,
                    // so here the views hold bare totals at the new rates.
                    priceFun()
                    // Rechecking fires the listeners again and adds the charges at the new rates;
                    // a phone order now adds the fetched newPhoneOrder rather than the default
                    // 4.84.
                    ticked.forEach { it.isChecked = true }
                    // Bags are added back one click at a time, which also restores _baggageInt and
                    // shows the remove button again.
                    repeat(bags) { addBaggaeBtn.performClick() }
                }
                // A cancelled read leaves the default new-meter rates in place.
                override fun onCancelled(databaseError: DatabaseError) {
                }
            }
            myRef.addListenerForSingleValueEvent(postListener)
        }catch (e: Exception){
            e.printStackTrace()
        }

    }

    /**
     * Reads stored settings, starts or hides ads, then takes the trip data from the launching
     * intent and applies the hide-old-meter preference.
     */
    private fun prefAndDataFun() {
        pref = MyPreference(this)
        soundStatus = pref.getSoundStatusFun()
        premiumStatus = pref.getPremiumStatusFun()

        adsFun()

        val extras = intent.extras

        // Bundle.getDouble returns 0.0 for a missing key, so these are null only when the intent
        // has no extras bundle at all, in which case the !! below throws.
        val dist = extras?.getDouble("_distToSecondActivty")
        val time = extras?.getDouble("_timeToSecondActivty")

        // Any exception here is swallowed and leaves the address names null; priceFun then shows
        // distance and time without them.
        try {
            noFair3Price = extras?.getBoolean("noFair3Price")!!
            address1Name = extras.getString("Addres1Name")
            address2Name = extras.getString("Addres2Name")
        }catch (e : Exception){

        }

        _dist = dist!!
        _timeC = time!!

        // The remove-bag button starts hidden and disabled, because no bag has been added yet.
        removeBaggageBtn.isEnabled = false
        removeBaggageBtn.alpha = 0f

        hideOldMeterFun()

    }

    /**
     * The stored preference hides or shows the old meter block together with the extra-passenger
     * box, the one extra that changes only the old meter.
     */
    private fun hideOldMeterFun() {

        isOldMeterHide = pref.getHideMeterFun()
        if(isOldMeterHide){
            meterOldAllCl.visibility = View.GONE
            checkBox3PassngerSeconActiv.visibility = View.GONE
        }
        else{
            meterOldAllCl.visibility = View.VISIBLE
            checkBox3PassngerSeconActiv.visibility = View.VISIBLE
        }

    }

    /**
     * With sound off, the players are still built, on a silent clip, so every click?.start() and
     * click!!.start() in the listeners has a player to start either way. The bell plays at once,
     * and only when sound is on.
     */
    private fun soundFun() {
        if (soundStatus) {
            click = MediaPlayer.create(this, R.raw.click)
            errorMideaPlayer = MediaPlayer.create(this, R.raw.error)
            bell = MediaPlayer.create(this, R.raw.bell)
            bell?.start()

        }
        else {
            click = MediaPlayer.create(this, R.raw.no_sound)
            errorMideaPlayer = MediaPlayer.create(this, R.raw.no_sound)
            bell = MediaPlayer.create(this, R.raw.no_sound)
        }
    }

    /**
     * For non-premium users, loads a banner into adViewSecond, requests again after each failed
     * load, and starts a thread that reloads it every 30 seconds. Premium users get the banner
     * container hidden instead.
     */
    private fun adsFun() {
        if(!premiumStatus){
            //  ad
            MobileAds.initialize(this) {}

            val adView = AdView(this)
            adView.adSize = AdSize.SMART_BANNER
            adView.adUnitId = getString(R.string.adUnitIdBanner )

            val adContainerCl = adViewSecond

            // The same request object is reused for the first load, every retry and every timed
            // reload.
            val adRequest = AdRequest.Builder().build()

            adContainerCl.loadAd(adRequest)

            adContainerCl.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    // Code to be executed when an ad request fails.
                    adContainerCl.loadAd(adRequest)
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

            // Each load is posted to the UI thread. An interrupt during sleep throws
            // InterruptedException, which the outer catch swallows, ending the loop;
            // loadMainActivity and onDestroy stop the reloads this way.
            thradAd = object : Thread() {
                override fun run() {
                    try {
                        while (true) {
                            runOnUiThread {
                                adContainerCl.loadAd(adRequest)
                            }
                            // reload every half minute
                            sleep(30 * 1000)
                        }
                    } catch (e: Exception) {
                    }
                }
            }

            thradAd!!.start()
        }
        else
            adViewSecond.visibility = View.GONE

    }

    /**
     * Slides the old meter block, the extras title and row, and the baggage row in from the right,
     * using three right-to-left animation resources.
     */
    private fun animationFun() {

        meterOldAllCl?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left))

        oldMeterCl?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_2))

        extraTitle?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_3))

        ExtralinearLayout?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_3))

        baggageLinearLayout3?.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_to_left_3))
    }

    /**
     * Computes both meters' totals from _dist and _timeC, writes them rounded to one decimal into
     * the fare views, fills the trip summary, attaches the extra-charge listeners again, and wires
     * sharing at the end. Because it overwrites the fare views, any extra already added to them is
     * lost; that is why onDataChange unchecks extras before calling it.
     */
    fun priceFun() {

        //nis version
        // The first 15 km are charged at the lower rate and only the km past 15 at the higher one,
        // so a 10 km trip has 10 km at the lower rate and none at the higher.
        distLessThan15km  = minOf(_dist, 15.0)
        distMoreThan15Km  = maxOf(_dist  -  15, 0.0)
        // Minutes per km picks every rate band below: 12 minutes over 10 km gives 1.2, and 40
        // minutes over 20 km gives 2.0.
        timePireKm = _timeC / _dist

        // Fare 1 switches to the higher per-km rates from 1.5 min/km upward.
        if(timePireKm < 1.5) {
            fare1PriceUnder15km = 4.6
            fare1PriceMore15km = 5.0
        }
        else{
            fare1PriceUnder15km = 5.2
            fare1PriceMore15km = 5.5
        }

        // Per-minute surcharge for fare 1; at or below 1.8 min/km the else branch gives 0.
        // Example: 20 km in 40 min is 2.0 min/km, so 0.2 × 40 = 8.0.
        minPriceFare1  =
                when {
                    timePireKm > 1.8 && timePireKm < 2.9 -> 0.2
                    timePireKm > 2.9 && timePireKm < 4.0 -> 0.3
                    timePireKm > 4.0 -> 0.8

                    else -> 0.0
                }

        finalMinPrice1 = minPriceFare1 * _timeC

        // Example: 10 km, 12 min gives 1.2 min/km, so 10 × 4.6 + 5.0 × 0 = 46.0.
        fare1FinalKmPrice  = (distLessThan15km * fare1PriceUnder15km)  +  ( fare1PriceMore15km * distMoreThan15Km )


        // Fare 2 uses 5.3 and 5.6 below 2.5 min/km, and a flat 6.7 on both sides of 15 km from 2.5
        // upward.
        if(timePireKm < 2.5) {
            fare2PriceUnder15km = 5.3
            fare2PriceMore15km = 5.6
        }
        else{
            fare2PriceUnder15km = 6.7
            fare2PriceMore15km = 6.7
        }


        // Fare 2 has a per-minute charge in every branch: 0.2 below 1.8 min/km, 0.5 from 1.8
        // through 2.5, and 1.2 above that.
        minPriceFare2 =
                when {
                    timePireKm < 1.8 ->  0.2
                    timePireKm in 1.8..2.5 -> 0.5
                    timePireKm > 2.5 ->1.2

                    else -> 0.2
                }

        finalMinPrice2 = minPriceFare2 * _timeC

        // Example: 20 km in 40 min gives 15 × 5.3 + 5 × 5.6 = 107.5, plus 0.5 × 40 = 20.0 and the
        // 12.40 start, for 139.9. Fare 1 on the same trip is 15 × 5.2 + 5 × 5.5 + 8.0 + 12.40 =
        // 125.9.
        fare2FinalKmPrice  = ( distLessThan15km * fare2PriceUnder15km )  +  ( fare2PriceMore15km * distMoreThan15Km )
        val km = getString(R.string.km)

        // HALF_EVEN works on the exact value of the double, so 58.25, which is stored exactly,
        // rounds to 58.2.
        val  roundedDistance = BigDecimal(_dist).setScale(1, RoundingMode.HALF_EVEN).toDouble()
        // Minutes are truncated for display: 12.9 shows as 12.
        val _timeCfix = _timeC.toInt()
        // With both address names, the text shows from/to lines, then distance and minutes on one
        // line; otherwise distance and minutes go on two lines.
        if(address1Name != null && address2Name != null)
            distAndTimeTextView.text = " " + getString(R.string.addres1) +" "+ address1Name + "\n " + getString(R.string.dist_to) +" "+ address2Name +"\n  " + roundedDistance +  " " + km + "      " + _timeCfix + " " + getString(R.string.mints)
        else
            distAndTimeTextView.text = "  " + roundedDistance +  " " + km + "\n  " + _timeCfix + " " + getString(R.string.mints) +" "

        // A km price below 0 counts as 0.
        if(fare1FinalKmPrice < 0)
            fare1FinalKmPrice = 0.0
        // Example: 10 km, 12 min gives 46.0 + 0 + 12.40 = 58.4 for fare 1. Fare 2 gives 53.0 + 0.2
        // × 12 + 12.40 = 67.8.
        oldMeterDistAndTime1 = fare1FinalKmPrice + finalMinPrice1 + oldMeterStart  //old meter first fair
        oldFair1 = oldMeterDistAndTime1
        oldMeterDistAndTime2 = fare2FinalKmPrice + finalMinPrice2 + oldMeterStart   //old meter second fair
        oldFair2 = oldMeterDistAndTime2

        // From here on the views, not the fields, hold the totals; every extra listener parses
        // this text.
        old_meter_fair_1_tv.text = BigDecimal(oldFair1).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
        old_meter_fair_2_tv.text = BigDecimal(oldFair2).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

        // The new meter charges km and minutes at one per-unit rate. For 20 km and 40 min at the
        // default 1.67: 60 × 1.67 + 10.68 = 110.88, shown as 110.9; fare 2 gives 130.7 and fare 3
        // gives 151.1.
        _distAndTime1 = (_dist + _timeC) * newPrice1 //new meter first fair
        _distAndTime2 = (_dist + _timeC) * newPrice2 //new meter second fair
        _distAndTime3 = (_dist + _timeC) * newPrice3 //new meter therd fair
        fair1 = _distAndTime1 + newMeterStart //new meter first fair
        fair2 = _distAndTime2 + newMeterStart //new meter second fair
        fair3 = _distAndTime3 + newMeterStart //new meter therd fair

        new_meter_fair_1_tv.text =  BigDecimal(fair1).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
        new_meter_fair_2_tv.text = BigDecimal(fair2).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
        new_meter_fair_3_tv.text = BigDecimal(fair3).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()


        // check if me phone order ?
        checkBoxOrder.setOnCheckedChangeListener { _, _ ->
            click?.start()
            // The listener fires on user taps and also when code sets isChecked, as onDataChange
            // does. Checked adds the phone-order charge to each shown total and unchecked
            // subtracts it, so the views round-trip: 58.4 becomes 63.6 and back.
            if (checkBoxOrder.isChecked) {
                click?.start()

                oldMeterFirst = old_meter_fair_1_tv.text.toString().toDouble()
                oldMeterSecond = old_meter_fair_2_tv.text.toString().toDouble()

                _first = new_meter_fair_1_tv.text.toString().toDouble()
                _second = new_meter_fair_2_tv.text.toString().toDouble()
                _therd = new_meter_fair_3_tv.text.toString().toDouble()

                old_meter_fair_1_tv.text = BigDecimal(oldMeterFirst + oldPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                old_meter_fair_2_tv.text = BigDecimal(oldMeterSecond + oldPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

                new_meter_fair_1_tv.text = BigDecimal(_first + newPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_2_tv.text = BigDecimal(_second + newPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_3_tv.text = BigDecimal(_therd + newPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

            }
            else{
                oldMeterFirst = old_meter_fair_1_tv.text.toString().toDouble()
                oldMeterSecond = old_meter_fair_2_tv.text.toString().toDouble()

                _first = new_meter_fair_1_tv.text.toString().toDouble()
                _second = new_meter_fair_2_tv.text.toString().toDouble()
                _therd = new_meter_fair_3_tv.text.toString().toDouble()


                old_meter_fair_1_tv.text = BigDecimal(oldMeterFirst - oldPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                old_meter_fair_2_tv.text = BigDecimal(oldMeterSecond - oldPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

                new_meter_fair_1_tv.text = BigDecimal(_first - newPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_2_tv.text = BigDecimal(_second - newPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_3_tv.text = BigDecimal(_therd - newPhoneOrder).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

            }
        }
        //check how many passangger?
        checkBox3PassngerSeconActiv.setOnCheckedChangeListener { _, _  ->
            click?.start()
            // Only the two old-meter views change, by the fixed 5.00 extraPassenger, in both
            // directions.
            if (checkBox3PassngerSeconActiv.isChecked){
                click?.start()

                oldMeterFirst = old_meter_fair_1_tv.text.toString().toDouble()
                oldMeterSecond = old_meter_fair_2_tv.text.toString().toDouble()

                _first = new_meter_fair_1_tv.text.toString().toDouble()
                _second = new_meter_fair_2_tv.text.toString().toDouble()
                _therd = new_meter_fair_3_tv.text.toString().toDouble()


                old_meter_fair_1_tv.text = BigDecimal(oldMeterFirst + extraPassenger).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                old_meter_fair_2_tv.text = BigDecimal(oldMeterSecond + extraPassenger).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

            }
            else{
                oldMeterFirst = old_meter_fair_1_tv.text.toString().toDouble()
                oldMeterSecond = old_meter_fair_2_tv.text.toString().toDouble()
                old_meter_fair_1_tv.text = BigDecimal(oldMeterFirst - extraPassenger).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                old_meter_fair_2_tv.text = BigDecimal(oldMeterSecond - extraPassenger).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
            }
        }
        //add bagage?
        addBaggaeBtn.setOnClickListener{
            // Each tap adds one bag's charge to all five shown totals. Two taps at default rates
            // add 8.8 to each old fare and 8.66 to each new fare, before rounding.
            click!!.start()

            oldMeterFirst = old_meter_fair_1_tv.text.toString().toDouble()
            oldMeterSecond = old_meter_fair_2_tv.text.toString().toDouble()

            _first = new_meter_fair_1_tv.text.toString().toDouble()
            _second = new_meter_fair_2_tv.text.toString().toDouble()
            _therd = new_meter_fair_3_tv.text.toString().toDouble()

            old_meter_fair_1_tv.text = BigDecimal(oldMeterFirst + oldBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
            old_meter_fair_2_tv.text = BigDecimal(oldMeterSecond + oldBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

            new_meter_fair_1_tv.text = BigDecimal(_first + newBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
            new_meter_fair_2_tv.text = BigDecimal(_second + newBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
            new_meter_fair_3_tv.text = BigDecimal(_therd + newBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

            // The count lets removals stop at zero and lets onDataChange replay the same number of
            // bags.
            _baggageInt++

            removeBaggageBtn.isEnabled = true
            removeBaggageBtn.alpha = 1f
        }

        //remove baggage
        removeBaggageBtn.setOnClickListener{
            click!!.start()

            // With no bags, a tap only plays the click; at zero the button is also hidden and
            // disabled.
            if(_baggageInt > 0) {
                oldMeterFirst = old_meter_fair_1_tv.text.toString().toDouble()
                oldMeterSecond = old_meter_fair_2_tv.text.toString().toDouble()


                _first = new_meter_fair_1_tv.text.toString().toDouble()
                _second = new_meter_fair_2_tv.text.toString().toDouble()
                _therd = new_meter_fair_3_tv.text.toString().toDouble()

                old_meter_fair_1_tv.text = BigDecimal(oldMeterFirst - oldBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                old_meter_fair_2_tv.text = BigDecimal(oldMeterSecond - oldBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

                new_meter_fair_1_tv.text = BigDecimal(_first - newBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_2_tv.text = BigDecimal(_second - newBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_3_tv.text = BigDecimal(_therd - newBaggagePrice).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

                _baggageInt--
                if(_baggageInt == 0){
                    removeBaggageBtn.isEnabled = false
                    removeBaggageBtn.alpha = 0f
                }

            }

        }

        // check if  air port 1-5 ?
        checkBoxAirPort1.setOnCheckedChangeListener { _, _  ->
            click?.start()
            // Airport charge, with the same add-and-subtract round trip as the phone order: 5.00
            // on the old meter and newAirPort on the new.
            if (checkBoxAirPort1.isChecked) {
                click?.start()

                oldMeterFirst = old_meter_fair_1_tv.text.toString().toDouble()
                oldMeterSecond = old_meter_fair_2_tv.text.toString().toDouble()

                _first = new_meter_fair_1_tv.text.toString().toDouble()
                _second = new_meter_fair_2_tv.text.toString().toDouble()
                _therd = new_meter_fair_3_tv.text.toString().toDouble()

                old_meter_fair_1_tv.text = BigDecimal(oldMeterFirst + oldAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                old_meter_fair_2_tv.text = BigDecimal(oldMeterSecond + oldAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

                new_meter_fair_1_tv.text = BigDecimal(_first + newAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_2_tv.text = BigDecimal(_second + newAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_3_tv.text = BigDecimal(_therd + newAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

            }
            else{
                oldMeterFirst = old_meter_fair_1_tv.text.toString().toDouble()
                oldMeterSecond = old_meter_fair_2_tv.text.toString().toDouble()

                _first = new_meter_fair_1_tv.text.toString().toDouble()
                _second = new_meter_fair_2_tv.text.toString().toDouble()
                _therd = new_meter_fair_3_tv.text.toString().toDouble()
                old_meter_fair_1_tv.text = BigDecimal(oldMeterFirst - oldAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                old_meter_fair_2_tv.text = BigDecimal(oldMeterSecond - oldAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()

                new_meter_fair_1_tv.text = BigDecimal(_first - newAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_2_tv.text = BigDecimal(_second - newAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
                new_meter_fair_3_tv.text = BigDecimal(_therd - newAirPort).setScale(1, RoundingMode.HALF_EVEN).toDouble().toString()
            }
        }

        // Wired after the fare views are filled; the share button reads them only when tapped.
        sharePriceFun()
    }

    /**
     * Builds one ACTION_SEND intent and reuses it. Each tap sets EXTRA_TEXT from the fare views as
     * shown at that moment, extras included, and opens a chooser.
     */
    private fun sharePriceFun() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        val subject = getString(R.string.app_name)
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject)

        //layout checkBox
        if(isOldMeterHide){
            // With the old meter hidden there is nothing to choose, so the share checkboxes are
            // hidden too.
            shareCbCl.visibility = View.GONE
        }
        else{
            shareCbCl.visibility = View.VISIBLE
        }

        sharePriceBtn.setOnClickListener {

            //check if old meter exixst
            if(isOldMeterHide) {
                // Only the three new-meter fares are shared in this case.
                try {
                    shareMessage =
                        "חישוב תעריפי מוניות בקלות ובמהירות, להורדה :\n" + "https://play.google.com/store/apps/details?id=com.dorretec.newmeter" + "\n\n" +
                        distAndTimeTextView.text + "\n\n" +
                        getString(R.string.firstFair) + " " + new_meter_fair_1_tv.text + " " + getString(R.string.ils) + "\n" +
                        getString(R.string.fair2) + " " + new_meter_fair_2_tv.text + " " + getString(R.string.ils) + "\n" +
                        getString(R.string.fair3) + " " + new_meter_fair_3_tv.text + " " + getString(R.string.ils)

                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(sendIntent, "choose one"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else if(!shareOldPriceCb.isChecked && !shareNewPriceCb.isChecked){
                // With neither box ticked nothing is sent, and a toast asks the user to choose.
                Toast.makeText(this, "נא לבחור מה לשלוח!", Toast.LENGTH_LONG).show()
            }
            else{
                try {
                    // shareMessage is rebuilt from the ticked boxes and the prices shown now.
                    sharePriceCbFun(it)
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
                    startActivity(Intent.createChooser(sendIntent, "choose one"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Builds shareMessage from whichever share boxes are ticked: old only, new only, or both with
     * a heading before each block. With neither ticked it leaves shareMessage unchanged;
     * sharePriceFun calls it only when at least one box is ticked. Every message starts with the
     * same fixed text, followed by the trip summary from distAndTimeTextView.
     */
    fun sharePriceCbFun(view: View) {
        if(shareOldPriceCb.isChecked && !shareNewPriceCb.isChecked){
            shareMessage =
                "חישוב תעריפי מוניות בקלות ובמהירות, להורדה :\n" + "https://play.google.com/store/apps/details?id=com.dorretec.newmeter" + "\n\n" +
                distAndTimeTextView.text + "\n\n" +
                getString(R.string.firstFair) + " " + old_meter_fair_1_tv.text + " " + getString(R.string.ils) + "\n" +
                getString(R.string.fair2) + " " + old_meter_fair_2_tv.text + " " + getString(R.string.ils)
        }
        else if(!shareOldPriceCb.isChecked && shareNewPriceCb.isChecked){
            shareMessage =
                "חישוב תעריפי מוניות בקלות ובמהירות, להורדה :\n" + "https://play.google.com/store/apps/details?id=com.dorretec.newmeter" + "\n\n" +
                distAndTimeTextView.text + "\n\n" +
                getString(R.string.firstFair) + " " + new_meter_fair_1_tv.text + " " + getString(R.string.ils) + "\n" +
                getString(R.string.fair2) + " " + new_meter_fair_2_tv.text + " " + getString(R.string.ils) + "\n" +
                getString(R.string.fair3) + " " + new_meter_fair_3_tv.text + " " + getString(R.string.ils)

        }
        else if(shareOldPriceCb.isChecked && shareNewPriceCb.isChecked){
            shareMessage =
                "חישוב תעריפי מוניות בקלות ובמהירות, להורדה :\n" + "https://play.google.com/store/apps/details?id=com.dorretec.newmeter" + "\n\n" +
                        distAndTimeTextView.text + "\n\n" +
                        getString(R.string.futer_meter) + "\n" +
                        getString(R.string.firstFair) + " " + new_meter_fair_1_tv.text + " " + getString(R.string.ils) + "\n" +
                        getString(R.string.fair2) + " " + new_meter_fair_2_tv.text + " " + getString(R.string.ils) + "\n" +
                        getString(R.string.fair3) + " " + new_meter_fair_3_tv.text + " " + getString(R.string.ils) + "\n\n" +
                        getString(R.string.old__meter) + "\n" +
                        getString(R.string.firstFair) + " " + old_meter_fair_1_tv.text + " " + getString(R.string.ils) + "\n" +
                        getString(R.string.fair2) + " " + old_meter_fair_2_tv.text + " " + getString(R.string.ils)

        }
    }

    /**
     * On a background thread, decides which fare matches the weekday of _day and the current
     * minute, then highlights that fare's cards on the UI thread and dims the rest. Fare 1 covers
     * Sunday to Thursday 06:00–21:00 and Friday 06:00–16:00. Fare 2 covers the listed night
     * ranges, Friday 16:01–21:00 and Saturday 06:00–19:00. Anything else, such as Saturday 20:00
     * or Sunday 05:00, falls to fare 3.
     */
    private fun dayAndTimeOfTheWeekFun() {
        dayAndTimeThread=  object : Thread() {
            override fun run() {

                try {

                    // parsing time

                    time0559 = _sdf.parse("05:59")
                    time0600 = _sdf.parse("06:00")
                    time1600 = _sdf.parse("16:00")
                    time1601 = _sdf.parse("16:01")
                    time1900 = _sdf.parse("19:00")
                    time1901 = _sdf.parse("19:01")
                    time2100 = _sdf.parse("21:00")
                    time2101 = _sdf.parse("21:01")
                    time2300 = _sdf.parse("23:00")
                    time2301 = _sdf.parse("23:01")
                    time2359 = _sdf.parse("23:59")
                    time0000 = _sdf.parse("00:00")


                    // The current time is formatted to HH:mm and parsed back, so it sits on the
                    // same day as the parsed limits. Seconds are dropped, so 16:00:45 counts as
                    // 16:00 and still matches Friday's fare-1 range.
                    _timeCheck = Calendar.getInstance().time

                    val formatedCurrentTime = _sdf.format(_timeCheck.time)

                    _currentTime = (_sdf.parse(formatedCurrentTime))


                        // Example: Friday 17:30 misses fare 1, which ends at 16:00 on Friday, and
                        // matches Friday 16:01–21:00, so fare 2 is chosen.
                        val dayOfWeek=_day.get(Calendar.DAY_OF_WEEK)
                        //  nis day and time for date
                        if ((dayOfWeek == _sunday && _currentTime.time >= time0600.time && _currentTime.time <= time2100.time) ||
                            (dayOfWeek == _monday && _currentTime.time >= time0600.time && _currentTime.time <= time2100.time) ||
                            (dayOfWeek == _tuesday && _currentTime.time >= time0600.time && _currentTime.time <= time2100.time) ||
                            (dayOfWeek == _wednesday && _currentTime.time >= time0600.time && _currentTime.time <= time2100.time) ||
                            (dayOfWeek == _thursday && _currentTime.time >= time0600.time && _currentTime.time <= time2100.time) ||
                            (dayOfWeek == _friday && _currentTime.time >= time0600.time && _currentTime.time <= time1600.time)
                        ) {

                            _fair1Check = true
                            _fair2Check = false
                            _fair3Check = false
                        }
                            //  re date and time
                        else if ((dayOfWeek == _sunday && _currentTime.time >= time2101.time && _currentTime.time <= time2359.time) ||
                            (dayOfWeek == _monday && _currentTime.time >= time0000.time && _currentTime.time <= time0559.time) ||
                            (dayOfWeek == _monday && _currentTime.time >= time2101.time && _currentTime.time <= time2359.time) ||
                            (dayOfWeek == _tuesday && _currentTime.time >= time0000.time && _currentTime.time <= time0559.time) ||
                            (dayOfWeek == _tuesday && _currentTime.time >= time2101.time && _currentTime.time <= time2359.time) ||
                            (dayOfWeek == _wednesday && _currentTime.time >= time0000.time && _currentTime.time <= time0559.time) ||
                            (dayOfWeek == _wednesday && _currentTime.time >= time2101.time && _currentTime.time <= time2359.time) ||
                            (dayOfWeek == _thursday && _currentTime.time >= time0000.time && _currentTime.time <= time0559.time) ||
                            (dayOfWeek == _thursday && _currentTime.time >= time2101.time && _currentTime.time <= time2300.time) ||
                            (dayOfWeek == _friday && _currentTime.time >= time1601.time && _currentTime.time <= time2100.time) ||
                            (dayOfWeek == saturday && _currentTime.time >= time0600.time && _currentTime.time <= time1900.time)
                        ) {
                            _fair2Check = true
                            _fair1Check = false
                            _fair3Check = false
                        }
                        else{
                            _fair1Check = false
                            _fair2Check = false
                            _fair3Check = true
                        }

                }catch (e: Exception) {
                }
                // The highlighted cards get full opacity and the others are dimmed to 0.4, on the UI
                // thread that owns the views.
                runOnUiThread {
                if(_fair1Check){
                    old_meter_fair_1_cl.setBackgroundResource(R.drawable.float_card_green)
                    new_meter_fair_1_cl.setBackgroundResource(R.drawable.float_card_green)
                    old_meter_fair_1_cl.alpha = 1f
                    new_meter_fair_1_cl.alpha = 1f
                    old_meter_fair_2_cl.alpha = 0.4f
                    new_meter_fair_2_cl.alpha = 0.4f
                    new_meter_fair_3_cl.alpha = 0.4f
                }
                else if(_fair2Check){
                    old_meter_fair_2_cl.setBackgroundResource(R.drawable.float_card_green)
                    new_meter_fair_2_cl.setBackgroundResource(R.drawable.float_card_green)
                    old_meter_fair_2_cl.alpha = 1f
                    new_meter_fair_2_cl.alpha = 1f
                    old_meter_fair_1_cl.alpha = 0.4f
                    new_meter_fair_1_cl.alpha = 0.4f
                    new_meter_fair_3_cl.alpha = 0.4f
                }
                else{
                    // The fare-3 case highlights new-meter fare 3 together with old-meter fare 2,
                    // since the old meter shows only two fares.
                    new_meter_fair_3_cl.setBackgroundResource((R.drawable.float_card_green))
                    old_meter_fair_2_cl.setBackgroundResource((R.drawable.float_card_green))
                    new_meter_fair_3_cl.alpha = 1f
                    old_meter_fair_2_cl.alpha = 1f
                    old_meter_fair_1_cl.alpha = 0.4f
                    new_meter_fair_1_cl.alpha = 0.4f
                    new_meter_fair_2_cl.alpha = 0.4f
                }
                }
            }
        }
        // Runs once; nothing repeats the check while the screen stays open.
        dayAndTimeThread!!.start()
    }

    /**
     * The back image leaves through the same path as the system back key.
     */
    private fun closeSecondActivityFun() {
        backImageView.setOnClickListener{
            loadMainActivity()
        }
    }

    /**
     * super.onBackPressed finishes the activity, then loadMainActivity interrupts the threads and
     * opens MainActivity with a slide.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        loadMainActivity()
    }

    /**
     * Interrupts both helper threads so the ad loop ends, finishes this screen and starts
     * MainActivity, replacing the default transition with the slide animations.
     */
    private fun loadMainActivity() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        if(thradAd != null)
            thradAd!!.interrupt()
        if(dayAndTimeThread != null)
            dayAndTimeThread!!.interrupt()

        finish()

        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Stops the ad reload loop and releases the three players created by soundFun before the
     * superclass teardown.
     */
    override fun onDestroy() {
        thradAd?.interrupt()
        click?.release()
        errorMideaPlayer?.release()
        bell?.release()
        super.onDestroy()
    }
}
