/*
 * Lists the cities under the Firebase "Cities" node and opens the station screen for the tapped
 * city, showing a banner ad unless the user is premium. onCreate reads preferences first, which
 * also sets up ads, then creates the sound players, attaches the database listener and wires the
 * back button. Each data callback rebuilds the adapter over the shared city list and hides the
 * loading views. A background thread reloads the banner every 30 seconds, and back navigation and
 * onDestroy interrupt it.
 */
package com.dorretec.newmeter

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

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

class OrderTaxiActivity : AppCompatActivity() {
    lateinit var adView : AdView
    private lateinit var pref : MyPreference
    /**
     * Read from preferences in loadDataFun; true skips all ad setup and hides the banner view.
     */
    private var premiumStatus = false

    private var database: FirebaseDatabase? = null
    private var myRef: DatabaseReference? = null
    private var citiesListener: ValueEventListener? = null

    private val listOfCitys = ArrayList<Citys>()
    private var adapter: CityAdapterClass? = null
    /**
     * Set to true on the first data callback and never reset.
     */
    private var doneGettingDataFromFirebase = false

    /**
     * Created in soundFun and released in onDestroy.
     */
    private var _click: MediaPlayer? = null
    private var _soundStatus = true
    private var errorMideaPlayer: MediaPlayer? = null
    private var bell: MediaPlayer? = null

    private var thradAd: Thread? = null

    /**
     * Not cleared between snapshots; only its last element is read, right after each add.
     */
    private val cityNameArray: ArrayList<String> = ArrayList()

    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        val adsWidth = findViewById<AdView>(R.id.adViewOrderTaxi)
        var adWidthPixels = adsWidth.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = widthPixels
        }
        val adWidth: Int = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_taxi)

        // loadDataFun must run before soundFun, because soundFun branches on the sound flag that
        // loadDataFun reads.
        loadDataFun()
        soundFun()
        getDataFromFirebase()

        backFun()

    }

    private fun loadDataFun() {
        pref = MyPreference(this)
        _soundStatus = pref.getSoundStatusFun()
        premiumStatus = pref.getPremiumStatusFun()

        // Runs after premiumStatus is read, since adsFun decides on it.
        adsFun()
    }

    private fun soundFun() {
        // With sound off, the players still exist but load the silent resource, so callers can
        // play them without checking the flag.
        if(_soundStatus){
            _click = MediaPlayer.create(this, R.raw.click)
            errorMideaPlayer = MediaPlayer.create(this, R.raw.error)
            bell = MediaPlayer.create(this, R.raw.bell)
        }else{
            _click = MediaPlayer.create(this, R.raw.no_sound)
            errorMideaPlayer = MediaPlayer.create(this, R.raw.no_sound)
            bell = MediaPlayer.create(this, R.raw.no_sound)
        }

    }

    private fun getDataFromFirebase() {

        database = FirebaseDatabase.getInstance()
        myRef = database?.reference?.child("Cities")
        // addValueEventListener returns the listener it was given, which is kept so onDestroy can
        // remove it.
        citiesListener = myRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try {
                    // The city name comes from each child's key, not its value. Both lists are
                    // filled in the same order; a later snapshot replaces the cities shown.
                    listOfCitys.clear()
                    for (_city in dataSnapshot.children) {
                        cityNameArray.add("${_city.key}")

                        listOfCitys.add(Citys(cityNameArray.last()))
                    }
                } catch (e: Exception) {
                    // A failure partway leaves the cities added so far, and the adapter below is
                    // still built from them.
                    e.printStackTrace()
                }

                // A new adapter is set on every snapshot, built with the application context
                // rather than the activity.
                adapter = CityAdapterClass(applicationContext, listOfCitys)
                findViewById<ListView>(R.id.city_listView).adapter = adapter
                doneGettingDataFromFirebase = true

                if(doneGettingDataFromFirebase){
                    findViewById<ProgressBar>(R.id.orderProgressBar).visibility = View.GONE
                    findViewById<TextView>(R.id.orderLoadingTv).visibility = View.GONE
                }

            }

            // On cancel the list stays empty and the loading indicator gives way to the error.
            override fun onCancelled(error: DatabaseError) {
                // Only the progress bar is hidden; the loading text stays visible to show the
                // error.
                findViewById<ProgressBar>(R.id.orderProgressBar).visibility = View.GONE
                findViewById<TextView>(R.id.orderLoadingTv).text = error.toString()
            }
        })
    }

    /**
     * Nested, not inner, so it holds no reference to the activity; it reads the same list object
     * the activity clears and refills.
     */
    class CityAdapterClass(context: Context, private var listOfCitys: ArrayList<Citys>): BaseAdapter(){
        var context: Context? = context

        /**
         * Inflates a fresh row on every call and ignores convertView, then sets the city name, the
         * arrow icon and a tap handler for that row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val _citys = listOfCitys[position]
            val inflator = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with no parent, so the row's root layout parameters from the XML are not
            // applied.
            val cityView = inflator.inflate(R.layout.city_ticket, null)

            val cityTv = cityView.findViewById<TextView>(R.id.cityTV)
            cityTv.text = _citys._cityName

            val imageView = cityView.findViewById<ImageView>(R.id.phone_imageView)
            imageView.setImageResource(R.drawable.ic_left_arrow_24dp)

            val linearLayout = cityView.findViewById<LinearLayout>(R.id.city_ticket_LinearL)
            linearLayout.setOnClickListener {
                // The tapped city's name goes to TaxiStationActivity under the "city_name" extra.
                val myIntent = Intent(context, TaxiStationActivity::class.java)
                myIntent.putExtra("city_name", "${_citys._cityName}")
                try {
                    // The context is the application context, not an activity, and starting an
                    // activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context!!.startActivity(myIntent)
                }catch (e: Exception){
                    e.printStackTrace()
                }
            }

            return cityView
        }

        override fun getItem(position: Int): Any {
            return listOfCitys[position]
        }

        override fun getCount(): Int {
            return listOfCitys.size
        }

        override fun getItemId(position: Int): Long {
            // The row position doubles as the item id, so ids are not stable when the list is
            // refilled.
            return position.toLong()
        }

    }

    private fun adsFun() {
        if (!premiumStatus) {
            // Ads are initialised and loaded only for non-premium users.
            MobileAds.initialize(this) {}


            val bannerView = AdView(this)
            bannerView.adSize = AdSize.SMART_BANNER
            bannerView.adUnitId = getString(R.string.adUnitIdBanner)
            val adViewOrderTaxi = findViewById<AdView>(R.id.adViewOrderTaxi)
            val adRequest = AdRequest.Builder().build()

            adViewOrderTaxi.loadAd(adRequest)
            // The listener is attached after the first load is requested; on failure it
            // immediately loads the same request again, with no delay or limit.
            adViewOrderTaxi.adListener = object : AdListener() {
                override fun onAdLoaded() {}
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adViewOrderTaxi.loadAd(adRequest)
                }
                override fun onAdOpened() {}
                override fun onAdClicked() {}
                override fun onAdClosed() {}
            }



            // Reloads the banner every 30 seconds until interrupted
            thradAd = object : Thread() {
                override fun run() {
                    try {
                        while (true) {
                            // The loop runs off the main thread, so the load is posted back to the
                            // UI thread.
                            runOnUiThread {
                                adViewOrderTaxi.loadAd(adRequest)
                            }
                            sleep(30000)
                        }
                    } catch (e: Exception) {}
                }
            }
            thradAd!!.start()
        }else{
            // Premium users get no ad setup at all, only the hidden view.
            findViewById<AdView>(R.id.adViewOrderTaxi).visibility = View.GONE
        }
    }

    private fun backFun() {
        val backImageViewOrderTaxi = findViewById<ImageView>(R.id.backImageViewOrderTaxi)
        backImageViewOrderTaxi.setOnClickListener {
            // The reload thread is stopped before the activity finishes, and the slide animation
            // is applied to the exit.
            thradAd?.interrupt()
            finish()
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()

        // Same teardown and slide transition as the on-screen back button.
        thradAd?.interrupt()
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        // However the screen closes (back, rotation, the system), the reload thread stops, the
        // city listener is removed and the players are released.
        thradAd?.interrupt()
        // Removing the listener stops later snapshots from touching this activity's views after it
        // is destroyed.
        citiesListener?.let { myRef?.removeEventListener(it) }
        _click?.release()
        errorMideaPlayer?.release()
        bell?.release()
        super.onDestroy()
    }

}
