/*
 * Drives DistAndTimeActivity, PlacesActivity, SecondActivity, ExplanFareActivity and
 * HistoryActivity under Robolectric, with TestGeocoder standing in for the geocoder. Every test
 * calls TestHost.start first, sometimes with database values or places, then builds an activity
 * and acts through its views. second waits for SecondActivity's background work before fares are
 * read, and fares are compared as the one-decimal strings the screen shows. The one test that
 * moves the default time zone restores it in a finally block.
 */
package com.dorretec.newmeter

import android.Manifest
import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

/** The estimates (distance & time, from-to), fare explanation, trip history. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestGeocoder::class])
class EstimateTest {
    private fun <T : View> Activity.v(id: Int) = findViewById<T>(id)
    private fun Activity.text(id: Int) = v<TextView>(id).text.toString()

    /** SecondActivity from [intent], after the database answer and the fare-of-now thread. */
    private fun second(intent: Intent): SecondActivity {
        // Builds and sets up the activity, then polls: a new-meter card dimmed to 0.4 shows that
        // the fare-of-now thread has run.
        val a = Robolectric.buildActivity(SecondActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 5000
        // Gives up after 5 s and returns anyway, so a missing dim shows up in the test's own
        // assertions.
        while (newCards.none { a.v<View>(it).alpha == 0.4f } && System.currentTimeMillis() < deadline) {
            TestHost.idle(); Thread.sleep(10)
        }
        // One more idle lets work posted after the dim finish.
        TestHost.idle()
        return a
    }

    /**
     * getDeclaredField reads only a field declared on the activity's own class, and the cast fails
     * if the field holds null.
     */
    private fun Any.thread(field: String) = javaClass.getDeclaredField(field).apply { isAccessible = true }.get(this) as Thread

    private val newCards = listOf(R.id.new_meter_fair_1_cl, R.id.new_meter_fair_2_cl, R.id.new_meter_fair_3_cl)

    /**
     * Sharing goes through a chooser, so the text sits in the intent wrapped under EXTRA_INTENT.
     */
    private fun shared(a: Activity) =
        shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!

    /**
     * The same two extras PlacesActivity and DistAndTimeActivity send: km and minutes as Doubles.
     */
    private fun trip(km: Double, min: Double) = Intent(RuntimeEnvironment.getApplication(), SecondActivity::class.java)
        .putExtra("_distToSecondActivty", km).putExtra("_timeToSecondActivty", min)

    /** The new fares 1-3 and old fares 1-2 as shown. */
    private fun SecondActivity.fares() = listOf(R.id.new_meter_fair_1_tv, R.id.new_meter_fair_2_tv,
        R.id.new_meter_fair_3_tv, R.id.old_meter_fair_1_tv, R.id.old_meter_fair_2_tv).map { text(it) }

    private fun distAndTime() = Robolectric.buildActivity(DistAndTimeActivity::class.java).setup().get()

    /**
     * Opens the dialog through the button, sets the time and presses OK. It then idles so the
     * button text and trip time update.
     */
    private fun pickTime(a: Activity, button: Int, hour: Int, minute: Int) {
        a.v<Button>(button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(hour, minute)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.idle()
    }

    @Test
    fun distanceAndTimeEstimate() {
        // The database values here replace the default start price and bag price for this test.
        TestHost.start(data = mapOf("startMeterPrice" to 12.0, "baggagePrice" to 5.0))
        val a = distAndTime()
        a.v<EditText>(R.id.distEditText).setText("10")
        a.v<EditText>(R.id.tripTimeEditText).setText("12")
        a.v<Button>(R.id.checkPriceButton).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(10.0, started.getDoubleExtra("_distToSecondActivty", 0.0), 0.0)
        assertEquals(12.0, started.getDoubleExtra("_timeToSecondActivty", 0.0), 0.0)

        val s = second(started)
        // new: 22 x 1.67 + 12.0 (database start price); old: 10 x 4.6 + 12.40 and 10 x 5.3 + 0.2 x 12 + 12.40
        assertEquals(listOf("48.7", "56.0", "63.5", "58.4", "67.8"), s.fares())
        assertTrue(s.text(R.id.distAndTimeTextView).contains("10.0"))
        // Exactly one new-meter card stays at full alpha; the others are dimmed because they are
        // not the fare of now.
        assertEquals(1, newCards.count { s.v<View>(it).alpha == 1f })

        s.v<Button>(R.id.addBaggaeBtn).performClick()
        // The database bag price of 5.0 is added to each new fare, while the old fares grow by
        // 4.40 (58.4 to 62.8).
        assertEquals(listOf("53.7", "61.0", "68.5", "62.8", "72.2"), s.fares())
        assertEquals(1f, s.v<Button>(R.id.removeBaggageBtn).alpha)
        s.v<Button>(R.id.removeBaggageBtn).performClick()
        assertEquals(listOf("48.7", "56.0", "63.5", "58.4", "67.8"), s.fares())
        // The remove button is fully transparent while no bag is counted.
        assertEquals(0f, s.v<Button>(R.id.removeBaggageBtn).alpha)

        // the old meter is hidden by default: share sends the new-meter fares
        assertEquals(View.GONE, s.v<View>(R.id.meterOldAllCl).visibility)
        s.v<Button>(R.id.sharePriceBtn).performClick()
        val text = shared(s)
        // Only the new fares are sent; 58.4 is the old meter's first fare.
        assertTrue(text, text.contains("48.7") && text.contains("63.5") && !text.contains("58.4"))
    }

    @Test
    fun fromToEstimate() {
        TestHost.start()
        // Registered places answer geocoder lookups with these coordinates; "Nowhere" is not
        // registered.
        TestHost.place("Home", 32.0853, 34.7818)
        TestHost.place("Far", 31.7683, 35.2137)
        val app = RuntimeEnvironment.getApplication()
        // With the grant and an enabled GPS provider, the location button goes straight to
        // requesting updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val a = Robolectric.buildActivity(PlacesActivity::class.java).setup().get()

        a.v<Button>(R.id.checkPlacesBtn).performClick()
        assertEquals("נא להכניס מוצא ויעד", ShadowToast.getTextOfLatestToast())
        a.v<EditText>(R.id.fromPlaceEt).setText("Nowhere")
        a.v<EditText>(R.id.toPlaceEt).setText("Far")
        a.v<Button>(R.id.checkPlacesBtn).performClick()
        assertEquals("המקום לא נמצא", ShadowToast.getTextOfLatestToast())
        // Neither failed check opened SecondActivity.
        assertNull(shadowOf(a).nextStartedActivity)

        // Emptied so the wait below can tell when the GPS address has been filled in.
        a.v<EditText>(R.id.fromPlaceEt).setText("")
        a.v<Button>(R.id.myLocationPlacesBtn).performClick()
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 32.0853; longitude = 34.7818 })
        // the address is looked up off the UI thread, while the UI thread waits; the geocoder then forgets it
        TestHost.idle()
        // The lookup has had time to map the position to "Home". Removing it means a later
        // geocoder query for "Home" finds nothing, so the estimate can only succeed through the
        // stored GPS coordinates.
        Thread.sleep(1000)
        TestGeocoder.places.remove("Home")
        val deadline = System.currentTimeMillis() + 5000
        while (a.text(R.id.fromPlaceEt).isEmpty() && System.currentTimeMillis() < deadline) {
            TestHost.idle(); Thread.sleep(20)
        }
        assertEquals("Home", a.text(R.id.fromPlaceEt))

        // The start text equals the GPS address, so PlacesActivity uses userLocationLat/Lon for
        // it.
        a.v<Button>(R.id.checkPlacesBtn).performClick()
        val started = shadowOf(a).nextStartedActivity
        val m = FloatArray(1)
        Location.distanceBetween(32.0853, 34.7818, 31.7683, 35.2137, m)
        val km = started.getDoubleExtra("_distToSecondActivty", 0.0)
        assertEquals(m[0] / 1000.0, km, 1e-9)
        // The two points lie about 54 km apart, so the time comes to about 54 / 40 × 60 ≈ 81
        // minutes.
        assertEquals(km / PlacesActivity.AVERAGE_SPEED_KMH * 60, started.getDoubleExtra("_timeToSecondActivty", 0.0), 1e-9)
        val shown = second(started).text(R.id.distAndTimeTextView)
        // SecondActivity shows both place names sent as extras.
        assertTrue(shown, shown.contains("Home") && shown.contains("Far"))
    }

    @Test
    fun fareExplanationSwitchesMeters() {
        TestHost.start()
        // With oldMeterExplan false, the screen opens on the new meter's hours.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExplanFareActivity::class.java).putExtra("oldMeterExplan", false)
        val a = Robolectric.buildActivity(ExplanFareActivity::class.java, intent).setup().get()
        val switch = a.v<Button>(R.id.switchMeterExplaneBtn)
        assertEquals("06:00 - 21:00", a.text(R.id.explanFair1TextView2))
        assertEquals(View.VISIBLE, a.v<View>(R.id.fair3TL).visibility)
        assertEquals("שישי 16:01 - 21:00", a.text(R.id.explanFair2TextView3))
        assertEquals("שבת 06:00 - 19:00", a.text(R.id.explanFair2TextView4))
        val fare3 = a.v<ViewGroup>(R.id.fair3TL)
        assertEquals(listOf("חמישי 23:01 - 23:59", "שישי 21:01 - 23:59", "שבת 19:01 - 23:59", "ראשון, שישי, שבת 00:00 - 05:59"),
            (1 until fare3.childCount).map { (fare3.getChildAt(it) as TextView).text.toString() })
        // The switch button toggles between the two meters. For the old meter, the third-fare
        // table and the fourth second-fare line are hidden.
        switch.performClick()
        assertEquals("05:30 - 21:00", a.text(R.id.explanFair1TextView2))
        assertEquals(a.getString(R.string.old_meter), a.text(R.id.meterExplanTv))
        assertEquals(View.GONE, a.v<View>(R.id.fair3TL).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.explanFair2TextView4).visibility)
        // A second press brings back the new meter's labels and lines.
        switch.performClick()
        assertEquals("06:00 - 16:00", a.text(R.id.explanFair1TextView3))
        assertEquals(a.getString(R.string.futer_meter), a.text(R.id.meterExplanTv))
        assertEquals(View.VISIBLE, a.v<View>(R.id.explanFair2TextView4).visibility)
        // a caller that asks for the old meter gets its hours first
        val old = Robolectric.buildActivity(ExplanFareActivity::class.java, intent.putExtra("oldMeterExplan", true)).setup().get()
        // putExtra above changed the same intent, so this activity gets oldMeterExplan true.
        assertEquals("05:30 - 21:00", old.text(R.id.explanFair1TextView2))
        assertEquals(old.getString(R.string.old_meter), old.text(R.id.meterExplanTv))
        assertEquals(old.getString(R.string.new_meter_switch), old.text(R.id.switchMeterExplaneBtn))
    }

    @Test
    fun tripHistoryShowsTheIntentsTrip() {
        TestHost.start()
        // With addHistory true, the trip in the other extras becomes the list's one row.
        val intent = Intent(RuntimeEnvironment.getApplication(), HistoryActivity::class.java)
            .putExtra("addHistory", true).putExtra("firstAdress", "A St 1").putExtra("dropOffAdress", "B St 2")
            .putExtra("date", "1/2/2025").putExtra("time", "10:30").putExtra("price", "55.5")
        val a = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        val list = a.v<ListView>(R.id.historyListView)
        assertEquals(1, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("A St 1", row.findViewById<TextView>(R.id.pickupAddressH).text.toString())
        assertEquals("B St 2", row.findViewById<TextView>(R.id.dropOffAddresH).text.toString())
        // The row shows the time, two spaces, then the date.
        assertEquals("10:30  1/2/2025", row.findViewById<TextView>(R.id.dateTextView).text.toString())
        // Only the start is checked, because the price is followed by a space and more text.
        assertTrue(row.findViewById<TextView>(R.id.timeTextView).text.startsWith("55.5 "))
    }

    /** The fare of now, with the local clock set by a time zone that makes now the given day and time. */
    @Test
    fun fareOfNowByWeekdayAndHour() {
        // Each case sets the default zone so that the current instant reads as the wanted weekday
        // and minute, then checks which cards are lit.
        TestHost.start()
        val saved = TimeZone.getDefault()
        // day (Calendar.SUNDAY = 1), hour, minute -> the highlighted new-meter card
        val cases = listOf(
            Triple(Calendar.MONDAY, 10 * 60, R.id.new_meter_fair_1_cl),
            Triple(Calendar.FRIDAY, 15 * 60 + 30, R.id.new_meter_fair_1_cl),
            Triple(Calendar.FRIDAY, 16 * 60 + 30, R.id.new_meter_fair_2_cl),
            Triple(Calendar.TUESDAY, 3 * 60, R.id.new_meter_fair_2_cl),
            Triple(Calendar.SATURDAY, 12 * 60, R.id.new_meter_fair_2_cl),
            Triple(Calendar.THURSDAY, 23 * 60 + 30, R.id.new_meter_fair_3_cl),
            Triple(Calendar.SUNDAY, 3 * 60, R.id.new_meter_fair_3_cl),
            Triple(Calendar.SATURDAY, 21 * 60, R.id.new_meter_fair_3_cl))
        try {
            for ((day, minutes, card) in cases) {
                // Minutes since Sunday 00:00 UTC right now, recomputed for each case because the
                // clock keeps running.
                val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                val nowMin = (utc.get(Calendar.DAY_OF_WEEK) - 1) * 1440 + utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)
                // The offset shifts UTC to the wanted local minute and is kept between 0 and one
                // week. Example: if it is now Monday 10:00 UTC (2040), Friday 16:30 is 5 × 1440 +
                // 990 = 8190, so the offset is 6150 minutes. A full week is 604,800,000 ms, which
                // still fits in an Int.
                val offset = Math.floorMod((day - 1) * 1440 + minutes - nowMin, 7 * 1440)
                TimeZone.setDefault(SimpleTimeZone(offset * 60_000, "Test"))
                val s = second(trip(10.0, 12.0))
                // The old meter has two cards: its first lights with new fare 1, its second with
                // new fares 2 and 3.
                val oldLit = if (card == R.id.new_meter_fair_1_cl) R.id.old_meter_fair_1_cl else R.id.old_meter_fair_2_cl
                for (id in newCards + R.id.old_meter_fair_1_cl + R.id.old_meter_fair_2_cl)
                    assertEquals("day $day at $minutes card $id", if (id == card || id == oldLit) 1f else 0.4f, s.v<View>(id).alpha)
            }
        } finally {
            // Restores the zone for the tests that follow in the same process.
            TimeZone.setDefault(saved)
        }
    }

    @Test
    fun oldAndNewMeterFormulas() {
        // Every case here starts from the host's default prices, with no database values.
        TestHost.start()
        // km, minutes -> new 1-3, old 1-2
        assertEquals(listOf("60.8", "70.7", "80.9", "68.4", "75.4"), second(trip(10.0, 20.0)).fares())
        // past 15 km: 15 km at the lower rate, the rest at the higher one
        assertEquals(listOf("211.1", "250.7", "291.5", "197.9", "266.4"), second(trip(20.0, 100.0)).fares())
        // a short trip: every km at the lower rate (1 x 4.6 + 12.40 and 1 x 5.3 + 0.2 x 1 + 12.40)
        assertEquals(listOf("14.0", "14.7", "15.4", "17.0", "17.9"), second(trip(1.0, 1.0)).fares())
    }

    @Test
    fun extrasTickedBeforeTheRatesArrive() {
        // The database order price of 6.0 is used instead of the default 4.84 on the new fares.
        TestHost.start(data = mapOf("order" to 6.0))
        // Only create runs, so the extras below are ticked before start and resume, while the
        // database answer is still pending.
        val c = Robolectric.buildActivity(SecondActivity::class.java, trip(10.0, 12.0)).create()
        val s = c.get()
        // Waits up to 5 s for the day thread; join returns without failing if the wait runs out.
        s.thread("dayAndTimeThread").join(5000)
        // the day thread leaves the cards to the UI thread
        assertTrue(newCards.all { s.v<View>(it).alpha == 1f })
        s.v<CheckBox>(R.id.checkBoxOrder).performClick()
        s.v<Button>(R.id.addBaggaeBtn).performClick()
        c.start().resume().visible()
        TestHost.idle()
        // After resume and idle, the fare of now is marked again, leaving one card lit.
        assertEquals(1, newCards.count { s.v<View>(it).alpha == 1f })
        // the database's rates, the order at its price and the bag added to them
        assertEquals(listOf("57.7", "65.0", "72.5", "68.0", "77.4"), s.fares())
        s.v<CheckBox>(R.id.checkBoxOrder).performClick()
        s.v<Button>(R.id.removeBaggageBtn).performClick()
        // Unticking and removing return to the no-database base fares, so each extra was added
        // only once.
        assertEquals(listOf("47.4", "54.7", "62.2", "58.4", "67.8"), s.fares())
    }

    @Test
    fun reloadThreadsEndWhenDestroyed() {
        TestHost.start()
        val explain = Intent(RuntimeEnvironment.getApplication(), ExplanFareActivity::class.java).putExtra("oldMeterExplan", false)
        // Each pair is an activity and the name of its reload-thread field, spelled as that class
        // declares it.
        val alive = listOf(Robolectric.buildActivity(DistAndTimeActivity::class.java) to "thradAd",
            Robolectric.buildActivity(SecondActivity::class.java, trip(10.0, 12.0)) to "thradAd",
            Robolectric.buildActivity(ExplanFareActivity::class.java, explain) to "threadAd").filter { (controller, field) ->
            val thread = controller.setup().get().thread(field)
            // After destroy, each thread gets 2 s to end; only those still alive are kept.
            controller.pause().stop().destroy()
            thread.join(2000)
            thread.isAlive
        }.map { it.first.get().javaClass.simpleName }
        // Comparing lists makes a failure name the activities whose thread outlived them.
        assertEquals(listOf<String>(), alive)
    }

    @Test
    fun extrasAndShareChoiceWithOldMeterShown() {
        TestHost.start()
        // Showing the old meter makes the share button ask which fares to send.
        MyPreference(RuntimeEnvironment.getApplication()).setHideMeterFun(false)
        val s = second(trip(10.0, 12.0))
        // Compared with distanceAndTimeEstimate, each new fare is 1.3 lower and the old ones are
        // equal, so the database start price there changed only the new meter.
        val base = listOf("47.4", "54.7", "62.2", "58.4", "67.8")
        assertEquals(base, s.fares())
        s.v<CheckBox>(R.id.checkBoxOrder).performClick()          // +4.84 new, +5.20 old
        s.v<CheckBox>(R.id.checkBoxAirPort1).performClick()       // +5.00 both
        s.v<CheckBox>(R.id.checkBox3PassngerSeconActiv).performClick() // +5.00 old only
        s.v<Button>(R.id.addBaggaeBtn).performClick()             // +4.33 new, +4.40 old, twice
        s.v<Button>(R.id.addBaggaeBtn).performClick()
        // Old 1 is 58.4 + 5.20 + 5.00 + 5.00 + 2 × 4.40 = 82.4; old 2 is 67.8 plus the same 24.0 =
        // 91.8.
        assertEquals(listOf("65.8", "73.1", "80.6", "82.4", "91.8"), s.fares())
        // Only two bags were added, so the count stops at zero instead of going negative and
        // lowering the fares.
        repeat(3) { s.v<Button>(R.id.removeBaggageBtn).performClick() } // the third takes nothing off
        s.v<CheckBox>(R.id.checkBoxOrder).performClick()
        s.v<CheckBox>(R.id.checkBoxAirPort1).performClick()
        s.v<CheckBox>(R.id.checkBox3PassngerSeconActiv).performClick()
        assertEquals(base, s.fares())

        s.v<Button>(R.id.sharePriceBtn).performClick()
        // With neither share box ticked, a toast appears and nothing starts.
        assertEquals("נא לבחור מה לשלוח!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(s).nextStartedActivity)
        s.v<CheckBox>(R.id.shareOldPriceCb).performClick()
        s.v<Button>(R.id.sharePriceBtn).performClick()
        val old = shared(s)
        assertTrue(old, old.contains("58.4") && old.contains("67.8") && !old.contains("47.4"))
        // Ticking the new-fare box as well sends both sets.
        s.v<CheckBox>(R.id.shareNewPriceCb).performClick()
        s.v<Button>(R.id.sharePriceBtn).performClick()
        val both = shared(s)
        assertTrue(both, both.contains("58.4") && both.contains("47.4") && both.contains("62.2"))
        // the text is built at the press, from the prices shown after an extra is added
        s.v<Button>(R.id.addBaggaeBtn).performClick()
        s.v<Button>(R.id.sharePriceBtn).performClick()
        val after = shared(s)
        // Every fare shown now, bag included, appears in the text.
        assertTrue(after, s.fares().all { after.contains(it) })
    }

    @Test
    fun tripTimeFromPickedStartAndEnd() {
        TestHost.start()
        val a = distAndTime()
        a.v<CheckBox>(R.id.checkBoxByTime).performClick()
        // Start 08:10 and end 09:45 give 95 minutes, written as a Double.
        pickTime(a, R.id.startTimeButton, 8, 10)
        pickTime(a, R.id.endTimeButton, 9, 45)
        assertEquals("08:10", a.text(R.id.startTimeButton))
        assertEquals("95.0", a.text(R.id.tripTimeEditText))
        // 23:30 to 00:15 crosses midnight and still gives 45 minutes, not a negative count.
        pickTime(a, R.id.startTimeButton, 23, 30)
        pickTime(a, R.id.endTimeButton, 0, 15)
        assertEquals("45.0", a.text(R.id.tripTimeEditText))
        a.v<EditText>(R.id.distEditText).setText("7")
        a.v<Button>(R.id.checkPriceButton).performClick()
        // The picked time, not anything typed, is what the intent carries.
        assertEquals(45.0, shadowOf(a).nextStartedActivity.getDoubleExtra("_timeToSecondActivty", 0.0), 0.0)
    }

    @Test
    fun missingFieldsAreFlagged() {
        TestHost.start()
        val a = distAndTime()
        val red = a.getColor(R.color.colorRed)
        // Each call presses the button and expects the message, the listed labels in red and no
        // new activity.
        fun flagged(message: Int, vararg redViews: Int) {
            a.v<Button>(R.id.checkPriceButton).performClick()
            assertEquals(View.VISIBLE, a.v<View>(R.id.noNumberTextView).visibility)
            assertEquals(a.getString(message), a.text(R.id.noNumberTextView))
            for (id in redViews) assertEquals(red, a.v<TextView>(id).currentTextColor)
            assertNull(shadowOf(a).nextStartedActivity)
        }
        // Both fields are empty, so both labels turn red.
        flagged(R.string.noNumberTextMessage, R.id.distTextView, R.id.tripTimeTextView)
        a.v<EditText>(R.id.distEditText).setText("7")
        flagged(R.string.noNumberTextMessage, R.id.tripTimeTextView)
        // a separator alone is no number: flagged, not parsed
        a.v<EditText>(R.id.tripTimeEditText).setText(".")
        flagged(R.string.noNumberTextMessage, R.id.tripTimeTextView)
        // In by-time mode, a distance alone is not enough until both times are picked.
        a.v<CheckBox>(R.id.checkBoxByTime).performClick()
        flagged(R.string.noEndTimeTextMessage, R.id.startTimeButton, R.id.endTimeButton)
        // With both times picked and the distance cleared, only the distance is flagged.
        a.v<EditText>(R.id.distEditText).setText("")
        pickTime(a, R.id.startTimeButton, 8, 0)
        pickTime(a, R.id.endTimeButton, 9, 0)
        flagged(R.string.noDistTextMessage, R.id.distTextView)
    }
}
