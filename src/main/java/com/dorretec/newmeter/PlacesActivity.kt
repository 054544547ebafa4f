/*
 * Fills the trip's start either from typed text or from the device's GPS position, then opens
 * SecondActivity with the km, the minutes and both names. The location button checks fine-location
 * permission and starts GPS updates. The first update that arrives while getUserLocation is true
 * starts one PlacesLocationThread, held in locationThread. setGetAddressFun copies
 * addressFromGpsString into the start field, stops the updates and interrupts that thread, so the
 * address and userLocationLat/Lon should be filled by then. While the start field still holds that
 * address, checkPlacesFun takes the stored coordinates instead of geocoding it.
 */
package com.dorretec.newmeter

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.util.Locale

/**
 * From-to estimate: both places are found with the geocoder, the straight-line distance between
 * them gives the km, and the minutes come from that distance at AVERAGE_SPEED_KMH (there is no
 * routing service). SecondActivity then prices the trip.
 */
class PlacesActivity : AppCompatActivity() {
    /**
     * Read by locationListener together with locationThread: an update starts an address lookup
     * only while this is true and no thread is held.
     */
    var getUserLocation = true
    /**
     * The address found for the GPS position. checkPlacesFun compares the trimmed start text with
     * it, and only an exact match makes it use userLocationLat/Lon.
     */
    var addressFromGpsString = ""
    var userLocationLat = 0.0
    var userLocationLon = 0.0
    private var locationThread: PlacesLocationThread? = null

    /**
     * Updates are requested with zero interval and zero distance, so they can arrive in quick
     * succession. The null check keeps them from starting more than one thread.
     */
    private val locationListener = LocationListener { location ->
        if (getUserLocation && locationThread == null) {
            locationThread = PlacesLocationThread(this, location)
            locationThread?.start()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_places)
        adFun()
        findViewById<Button>(R.id.myLocationPlacesBtn).setOnClickListener { getLocationFun() }
        findViewById<Button>(R.id.checkPlacesBtn).setOnClickListener { checkPlacesFun() }
        findViewById<ImageView>(R.id.backImageViewPlaces).setOnClickListener { onBackPressed() }
    }

    /**
     * For premium users the banner is hidden and the ads SDK is not initialized. Everyone else
     * initializes it and loads one request, which the listener also receives.
     */
    private fun adFun() {
        val adView = findViewById<AdView>(R.id.adViewPlaces)
        if (MyPreference(this).getPremiumStatusFun()) {
            adView.visibility = View.GONE
        } else {
            MobileAds.initialize(this) {}
            val adRequest = AdRequest.Builder().build()
            adView.adListener = PlacesAdListener(adView, adRequest)
            adView.loadAd(adRequest)
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLocationFun() {
        // Without the grant it only asks for it (request code 123) and returns, so no updates
        // start from this press.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 123)
            return
        }
        Toast.makeText(this, getString(R.string.lookingForYourLocation), Toast.LENGTH_SHORT).show()
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, locationListener)
    }

    /**
     * Touches views, so it must run on the UI thread. Disabling the button keeps a second press
     * from requesting updates again.
     */
    fun setGetAddressFun() {
        findViewById<EditText>(R.id.fromPlaceEt).setText(addressFromGpsString)
        findViewById<Button>(R.id.myLocationPlacesBtn).isClickable = false
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        locationThread?.interrupt()
    }

    private fun checkPlacesFun() {
        val from = findViewById<EditText>(R.id.fromPlaceEt).text.toString().trim()
        val to = findViewById<EditText>(R.id.toPlaceEt).text.toString().trim()
        if (from.isEmpty() || to.isEmpty()) {
            Toast.makeText(this, "נא להכניס מוצא ויעד", Toast.LENGTH_LONG).show()
            return
        }
        val geocoder = Geocoder(applicationContext, Locale("he"))
        // Only the untouched GPS address uses the stored position; an edited start text is
        // geocoded like the end.
        val start = if (from == addressFromGpsString) doubleArrayOf(userLocationLat, userLocationLon) else findPlace(geocoder, from)
        val end = findPlace(geocoder, to)
        if (start == null || end == null) {
            Toast.makeText(this, "המקום לא נמצא", Toast.LENGTH_LONG).show()
            return
        }
        val meters = FloatArray(1)
        Location.distanceBetween(start[0], start[1], end[0], end[1], meters)
        val dist = meters[0] / 1000.0
        val i = Intent(applicationContext, SecondActivity::class.java)
        i.putExtra("_distToSecondActivty", dist)
        // Minutes at 40 km/h: for example, 10 km gives 10 / 40 × 60 = 15 minutes. The extra keys,
        // spelled as they stand, are the ones the tests read back.
        i.putExtra("_timeToSecondActivty", dist / AVERAGE_SPEED_KMH * 60)
        i.putExtra("Addres1Name", from)
        i.putExtra("Addres2Name", to)
        startActivity(i)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    /**
     * Returns the first match's latitude, then longitude. It returns null when the geocoder
     * throws, returns null or finds nothing; the elvis after the try covers the last two cases.
     */
    private fun findPlace(geocoder: Geocoder, name: String): DoubleArray? {
        val address: Address = try {
            geocoder.getFromLocationName(name, 1)?.firstOrNull()
        } catch (e: Exception) {
            null
        } ?: return null
        return doubleArrayOf(address.latitude, address.longitude)
    }

    /**
     * Interrupts a lookup that may still be running, then closes the screen with the slide-out
     * animation.
     */
    override fun onBackPressed() {
        locationThread?.interrupt()
        finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    companion object {
        // Average city driving speed that turns the distance into trip minutes.
        const val AVERAGE_SPEED_KMH = 40.0
    }
}
