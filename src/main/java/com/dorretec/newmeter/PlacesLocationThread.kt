package com.dorretec.newmeter

import android.location.Address
import android.location.Geocoder
import android.location.Location

import java.util.Locale

/**
 * Polls every 100 ms while getUserLocation is true, geocoding on this thread and posting the
 * result to the UI thread. Only a successful lookup clears the flag and ends the loop.
 */
class PlacesLocationThread(private val activity: PlacesActivity, private val location: Location) : Thread() {
    override fun run() {
        try {
            while (activity.getUserLocation){
                sleep(100)
                try {
                    val gcd = Geocoder(activity.applicationContext, Locale("he"))
                    // Only one result is requested. An empty or null result throws, is
                    // swallowed, and the lookup is retried on the next poll.
                    val addresses: List<Address> = gcd.getFromLocation(location.latitude, location.longitude, 1)!!
                    val address = addresses[0].getAddressLine(0)
                    activity.getUserLocation = false
                    activity.runOnUiThread {
                        activity.addressFromGpsString = address
                        activity.userLocationLat = location.latitude
                        activity.userLocationLon = location.longitude
                        activity.setGetAddressFun()
                    }
                }catch (e: Exception) {}
            }

        }catch (e: InterruptedException){
            e.printStackTrace()
        }
    }
}
