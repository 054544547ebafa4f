/*
 * Shows the taxi stations of one city and lets the user phone them. The city comes from the
 * launching intent and is used as a child key under "Cities" in the Firebase Realtime Database.
 * Each snapshot of that node rebuilds the station list and its ListView adapter, and a tap on a
 * row dials the number. onCreate keeps a fixed order: reading the premium flag decides whether ads
 * run, then the CALL_PHONE request, then the title and the database subscription. Non-premium
 * users get a banner that a background thread reloads every 30 seconds, and onDestroy stops that
 * thread and detaches the database listener.
 */
package com.dorretec.newmeter

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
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
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * The activity owns two long-lived resources, the database listener and the ad refresh thread, and
 * releases both in onDestroy.
 */
class TaxiStationActivity : AppCompatActivity() {

    lateinit var adView: AdView
    /**
     * Replaced by a new adapter on every snapshot, so it is null until the first data arrives.
     */
    private var adapterTaxiStation: TaxiStationAdapterClass? = null
    /**
     * Stays null when the intent has no extras; the title and the database path both use its
     * string form.
     */
    private var cityName: String? = null
    private lateinit var pref: MyPreference
    /**
     * Read once in prefFun, before adsFun runs, and not refreshed while the screen is open.
     */
    private var premiumStatus = false


    //a list for saving The taxi station info Objects
    private val _listOdStation = ArrayList<TaxiStation>()

    //connecting to the firebase database
    private var database: FirebaseDatabase? = null
    /**
     * Kept with stationsListener so onDestroy removes the listener from the same reference it was
     * added to.
     */
    private var myRef: DatabaseReference? = null
    private var stationsListener: ValueEventListener? = null

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private var accessPhoneCall = 123

    //in this two lists we save the name and number of taxi station cmin from firebase
    private val taxiStationNameArrayList = ArrayList<String>()
    /**
     * Filled in step with the name list, so the entries at the same index come from the same
     * database child.
     */
    private val taxiStationNumberArrayList = ArrayList<String>()

    //a boolean to know that we finished get data from firebase and make progress bar gone
    private var doneGettingDataFromFirebase = false

    private val taxiStationNameArray = ArrayList<String>()
    private val taxiNumberArray = ArrayList<String>()

    /**
     * Stays null for premium users, so the interrupt calls do nothing for them.
     */
    private var threadAd: Thread? = null


    //function to set the adSize of google adMob
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        // Gives 0 when the banner has not been laid out yet, which the next check handles.
        var adWidthPixels = findViewById<AdView>(R.id.adViewTaxiStations).width.toFloat()

        // If the ad hasn't been laid out, default to the full screen width
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        // Converts pixels to dp for the adaptive size: for example, 1080 px at density 3.0 gives
        // 360 dp.
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come first, because every later step looks up views in this layout.
        setContentView(R.layout.activity_taxi_station)

        prefFun()

        // The request is asynchronous, and loading continues without waiting for the user's
        // answer.
        checkPhoneCallPermission()

        getInfoFromOrderTaxiActiv()

        backFun()

    }


    private fun prefFun() {
        pref = MyPreference(this)
        premiumStatus = pref.getPremiumStatusFun()
        adsFun()
    }

    //check for permission in order to call driver
    private fun checkPhoneCallPermission() {

        // Below API 23 permissions are granted at install time, so no runtime request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The user's answer is delivered to onRequestPermissionsResult with
                // accessPhoneCall as the request code.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.CALL_PHONE,
                    ), accessPhoneCall
                )

            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Only index 0 is read because the request asks for a single permission; grantResults is
        // empty if the request was interrupted.
        if (requestCode == accessPhoneCall && grantResults.isNotEmpty()) {
            val phoneCallPermission = grantResults[0]
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //get info from OrderTaxiActivity
    private fun getInfoFromOrderTaxiActiv() {
        //get data from OrderTaxiActivity via Intent
        val extras = intent.extras
        if (extras != null) {
            cityName = extras.getString("city_name")
        }
        // With a string such as "Taxis in" and the city "Haifa", the title reads "Taxis in Haifa".
        var title = getString(R.string.taxi_in_area)
        title += " $cityName"
        val titleTVTS = findViewById<TextView>(R.id.titleTaxiStation)
        titleTVTS.text = title

        getDataFromFirebase()
    }


    //get name adn number from firebase
    private fun getDataFromFirebase() {
        database = FirebaseDatabase.getInstance()
        // Points at Cities/<cityName>; each child under it is one station.
        myRef = database?.reference?.child("Cities")?.child(cityName.toString())

        // A value listener fires once with the current data and again after every change, until it
        // is removed in onDestroy.
        stationsListener = myRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // A later snapshot replaces the stations shown.
                    _listOdStation.clear()
                    // The child key is taken as the phone number and the value as the name: a
                    // child "0501234567": "Central" becomes TaxiStation("Central", "0501234567").
                    for (child in snapshot.children) {
                        taxiStationNumberArrayList.add(child.key.toString())
                        taxiStationNameArrayList.add(child.value.toString())
                        _listOdStation.add(
                            TaxiStation(
                                taxiStationNameArrayList.last(),
                                taxiStationNumberArrayList.last()
                            )
                        )
                    }
                } catch (e: Exception) {
                    // After a failure the adapter is still built from the stations added before
                    // it, so the list shows partial data.
                    e.printStackTrace()
                }

                // Built with the application context, which is why the row click handler adds
                // FLAG_ACTIVITY_NEW_TASK.
                adapterTaxiStation = TaxiStationAdapterClass(applicationContext, _listOdStation)
                val taxiLV = findViewById<ListView>(R.id.taxi_listView)
                taxiLV.adapter = adapterTaxiStation


                doneGettingDataFromFirebase = true

                //gone the progress bar
                if (doneGettingDataFromFirebase) {
                    // Runs on every snapshot; hiding the views again has no further effect.
                    findViewById<ProgressBar>(R.id.stationProgressBar).visibility = View.GONE
                    findViewById<TextView>(R.id.taxiStationLoadingTv).visibility = View.GONE
                }
            }


            // A denied or cancelled read ends the loading indicator and shows the error.
            override fun onCancelled(error: DatabaseError) {
                // The loading text is reused to show the error message, while the spinner is
                // hidden.
                findViewById<ProgressBar>(R.id.stationProgressBar).visibility = View.GONE
                findViewById<TextView>(R.id.taxiStationLoadingTv).text = error.toString()
            }

        })

    }


    private fun adsFun() {

        if (!premiumStatus) {
            // The empty completion callback means loading proceeds without waiting for
            // initialization.
            MobileAds.initialize(this) {}

            AdView(this).apply {
                adSize = AdSize.SMART_BANNER
                adUnitId = getString(R.string.adUnitIdBanner)
            }

            // The banner that is displayed and refreshed is the one declared in the layout.
            val adView = findViewById<AdView>(R.id.adViewTaxiStations)
            val adRequest = AdRequest.Builder().build()
            // start loading the ad in the background.
            adView.loadAd(adRequest)
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    // A failed load is retried at once with the same request, independent of the
                    // 30-second refresh loop.
                    adView.loadAd(adRequest)
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                }

                override fun onAdLoaded() {
                    // Code to be executed when the ad has finished loading
                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                }
            }

            // refresh the ad every 30 seconds
            threadAd = object : Thread() {
                // Each pass posts loadAd to the UI thread, because the AdView may only be touched
                // there, then sleeps 30000 ms. An interrupt during the sleep throws, and the catch
                // ends the loop.
                override fun run() {
                    try {
                        while (true) {
                            runOnUiThread {
                                adView.loadAd(adRequest)
                            }
                            sleep(30000)
                        }
                    } catch (e: Exception) {
                        // interrupted: stop refreshing
                    }
                }
            }
            threadAd!!.start()
        } else {
            // Premium users get no banner, and no refresh thread is started.
            findViewById<AdView>(R.id.adViewTaxiStations).visibility = View.GONE
        }

    }


    private fun backFun() {
        findViewById<ImageView>(R.id.backImageViewTaxistation).setOnClickListener {
            // Stops the refresh before leaving the screen; onDestroy interrupts again, which does
            // nothing more.
            threadAd?.interrupt()
            this.finish()
            // Same exit animation as the system back path in onBackPressed.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        threadAd?.interrupt()
        this.finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        // However the screen closes (back, rotation, the system), the refresh thread stops and the
        // station listener is removed.
        threadAd?.interrupt()
        // Without this, later database changes would call back into a destroyed activity and look
        // up its views.
        stationsListener?.let { myRef?.removeEventListener(it) }
        super.onDestroy()
    }


    /**
     * Adapter that turns each TaxiStation into a clickable row with its name, number and a mobile
     * or landline icon.
     */
    class TaxiStationAdapterClass(
        context: Context,
        listofTaxiStation: ArrayList<TaxiStation>
    ) : BaseAdapter() {


        var isMobile: Boolean = false
        var context: Context? = context
        /**
         * The same list object the activity clears and refills, so the activity's changes show up
         * here.
         */
        private var listOfTaxiStation: ArrayList<TaxiStation> = listofTaxiStation
        private var phoneNumperToCall: String? = null

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getItem(position: Int): Any {
            return listOfTaxiStation[position]
        }

        override fun getCount(): Int {
            return listOfTaxiStation.count()
        }

        /**
         * A new row is inflated on every call; convertView is not reused.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val oTaxiStation = listOfTaxiStation[position]
            val mInflater =
                context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val taxiStationView = mInflater.inflate(R.layout.taxi_station_ticket, null)

            taxiStationView.findViewById<TextView>(R.id.taxiStationNameTV).text =
                oTaxiStation._taxiStationName

            taxiStationView.findViewById<TextView>(R.id.taxiStationNumberTV).text =
                oTaxiStation._taxiStationNum


            // Checks the first two characters: "0521234567" starts with "05" and gets the mobile
            // icon, while "041234567" starts with "04" and gets the other icon.
            isMobile = oTaxiStation._taxiStationNum!!.substring(0, 2).contains("05")

            if (isMobile) {
                taxiStationView.findViewById<ImageView>(R.id.mobileOrLocal)
                    .setImageResource(R.drawable.ic_mobile_24)
            } else {
                taxiStationView.findViewById<ImageView>(R.id.mobileOrLocal)
                    .setImageResource(R.drawable.order_bg)
            }

            taxiStationView.findViewById<ImageView>(R.id.phone_imageView)
                .setImageResource(R.drawable.ic_call)

            //calling the number and drop the user to the phone app
            taxiStationView.findViewById<ConstraintLayout>(R.id.taxi_station_ticket_Cl)
                .setOnClickListener {
                    // Each row's listener captures its own station, so the tapped row decides
                    // which number is dialled.
                    phoneNumperToCall = oTaxiStation._taxiStationNum

                    try {
                        val intent = Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + phoneNumperToCall.toString())
                        )
                        // Needed because the context is the application context, which cannot
                        // start an activity without a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // ACTION_CALL needs CALL_PHONE; if the permission was refused the start
                        // throws, and the catch prints the error.
                        context!!.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }


            return taxiStationView
        }
    }

    companion object {
        var versionCode = 0
    }


}
