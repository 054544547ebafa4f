/*
 * Tests of the taxi-ordering screens. A city list is built from the database's Cities node, a tap
 * on a city opens that city's station list, and a tap on a station places a call. The tests also
 * check the permission request when the call permission is missing, and that destroying either
 * screen stops its pending database answer, its ad thread and its media players. The stations map
 * lays out its paths as Cities, then city, then phone number, with the station's name as the
 * value.
 */
package com.dorretec.newmeter

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OrderTaxiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val stations = mapOf(
        "Cities/חיפה/041234567" to "מוניות הכרמל",
        "Cities/חיפה/0501234567" to "מונית דני",
        "Cities/עכו/049876543" to "מוניות עכו"
    )

    /**
     * Passing a null convert view makes the adapter build a fresh row each time. The row can be
     * clicked without the list ever being laid out.
     */
    private fun row(list: ListView, i: Int): View = list.adapter.getView(i, null, list)

    /** Cities from the database, a city's stations, a tap calls the station. */
    @Test
    fun cityListOpensItsStationsAndATapCalls() {
        TestHost.start(data = stations)
        // The call permission is granted, so a station tap places the call directly.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val order = Robolectric.buildActivity(OrderTaxiActivity::class.java).setup().get()
        TestHost.idle()
        val cities = order.findViewById<ListView>(R.id.city_listView)
        // Three stations give two distinct cities.
        assertEquals(2, cities.adapter.count)
        // The node changes: the kept listener gets a second snapshot, which replaces the cities.
        FirebaseDatabase.getInstance().reference.child("Cities")
            .addValueEventListener(ReflectionHelpers.getField(order, "citiesListener"))
        TestHost.idle()
        // Still 2 rather than 4: the second snapshot did not add rows.
        assertEquals(2, cities.adapter.count)
        val haifa = row(cities, 0)
        assertEquals("חיפה", haifa.findViewById<TextView>(R.id.cityTV).text.toString())
        // A tap on the city row starts the station screen. The started intent is then used to
        // build that screen, so it carries the chosen city.
        haifa.performClick()
        val toStations = shadowOf(app).nextStartedActivity
        assertEquals(TaxiStationActivity::class.java.name, toStations.component!!.className)

        val screen = Robolectric.buildActivity(TaxiStationActivity::class.java, toStations).setup().get()
        TestHost.idle()
        assertEquals(app.getString(R.string.taxi_in_area) + " חיפה",
            screen.findViewById<TextView>(R.id.titleTaxiStation).text.toString())
        val list = screen.findViewById<ListView>(R.id.taxi_listView)
        // Both stations of that city, the landline one first.
        assertEquals(2, list.adapter.count)
        val carmel = row(list, 0)
        assertEquals("מוניות הכרמל", carmel.findViewById<TextView>(R.id.taxiStationNameTV).text.toString())
        assertEquals("041234567", carmel.findViewById<TextView>(R.id.taxiStationNumberTV).text.toString())
        carmel.performClick()
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The call goes to the number taken from the station's path.
        assertEquals(Uri.parse("tel:041234567"), call.data)
    }

    /** Without the call permission the screen asks for it; a 05 number gets the mobile icon, others the landline one. */
    @Test
    fun stationsAskForCallPermissionAndMarkMobileNumbers() {
        // The permission is not granted here, so opening the screen requests it.
        TestHost.start(data = stations)
        val intent = Intent(app, TaxiStationActivity::class.java).putExtra("city_name", "חיפה")
        val screen = Robolectric.buildActivity(TaxiStationActivity::class.java, intent).setup().get()
        TestHost.idle()
        assertEquals(listOf(Manifest.permission.CALL_PHONE),
            shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        val list = screen.findViewById<ListView>(R.id.taxi_listView)
        fun icon(i: Int) = shadowOf(row(list, i).findViewById<ImageView>(R.id.mobileOrLocal).drawable).createdFromResId
        assertEquals(R.drawable.order_bg, icon(0))
        assertEquals(R.drawable.ic_mobile_24, icon(1))
    }

    /** Closed other than by back (rotation, the system) before the database answers: no answer reaches the screens, their ad threads end, the players are released. */
    @Test
    fun screensClosedOtherwiseStopTheirWork() {
        TestHost.start(data = stations)
        // Built without idling, so the database answers are still pending when the screens are
        // torn down.
        val order = Robolectric.buildActivity(OrderTaxiActivity::class.java).create().start().resume()
        val intent = Intent(app, TaxiStationActivity::class.java).putExtra("city_name", "חיפה")
        val screen = Robolectric.buildActivity(TaxiStationActivity::class.java, intent).create().start().resume()
        // The private thread fields are read by reflection before destroy.
        val threads = listOf(ReflectionHelpers.getField<Thread>(order.get(), "thradAd"),
            ReflectionHelpers.getField<Thread>(screen.get(), "threadAd"))
        order.pause().stop().destroy()
        screen.pause().stop().destroy()
        // Idling after destroy delivers the pending answers. The adapters staying null shows that
        // the answers were not applied.
        TestHost.idle()
        assertNull(order.get().findViewById<ListView>(R.id.city_listView).adapter)
        assertNull(screen.get().findViewById<ListView>(R.id.taxi_listView).adapter)
        for (thread in threads) {
            // Each thread gets up to five seconds to end.
            thread.join(5000)
            assertFalse(thread.isAlive)
        }
        // All three players of the order screen must be in the released END state.
        for (player in listOf("_click", "errorMideaPlayer", "bell"))
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(ReflectionHelpers.getField<MediaPlayer>(order.get(), player)).state)
    }
}
