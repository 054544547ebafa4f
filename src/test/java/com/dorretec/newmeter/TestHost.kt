package com.dorretec.newmeter

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.Locale

/**
 * The host set-up the tests share: media that MediaPlayer.create can open, the database file the
 * stand-in reads, the purchases the billing stand-in reports, and the geocoder's places.
 */
object TestHost {
    /** Call first in every test: [data] changes the sample data ("Cities/Haifa/041234567" paths). */
    fun start(data: Map<String, Any?> = emptyMap(), purchases: List<String> = emptyList()) {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        useData(data)
        BillingClient.setTestPurchases(purchases.map { Purchase(it) })
        TestGeocoder.places.clear()
    }

    fun useData(changes: Map<String, Any?>) {
        val tree = JSONObject(File("stubs/sample-data.json").readText())
        for ((path, value) in changes) {
            val keys = path.split("/")
            var node = tree
            for (key in keys.dropLast(1)) node = node.optJSONObject(key) ?: JSONObject().also { node.put(key, it) }
            node.put(keys.last(), value ?: JSONObject.NULL)
        }
        val file = File.createTempFile("data", ".json")
        file.deleteOnExit()
        file.writeText(tree.toString())
        System.setProperty("newmeter.data", file.path)
    }

    /** Runs what was posted to the main looper (database answers, runOnUiThread). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A place the test geocoder knows by [name] and by its coordinates. */
    fun place(name: String, lat: Double, lon: Double) {
        TestGeocoder.places[name] = Address(Locale("he")).apply {
            latitude = lat
            longitude = lon
            setAddressLine(0, name)
        }
    }
}

/** The host's geocoder for tests (@Config(shadows = [TestGeocoder::class])): answers from TestHost's places. */
@Implements(Geocoder::class)
class TestGeocoder {
    companion object {
        val places = mutableMapOf<String, Address>()
    }

    @Implementation
    fun getFromLocationName(name: String, maxResults: Int): List<Address> = listOfNotNull(places[name])

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        places.values.filter { it.latitude == latitude && it.longitude == longitude }.take(maxResults)
}
