/*
 * Shared helpers for both meter screens, followed by tests of the new meter. The tests cover
 * starting and stopping trips, Eilat and regular tariffs, extras, timed and distance charging,
 * receipts sent by WhatsApp or email, offline use, choosing a fare by weekday, hour and holiday
 * dates, and leaving no GPS listener or thread behind. The meter's threads run in real time, so
 * runFor sleeps in 50 ms steps while idling the main looper. Simulated GPS fixes move the car, and
 * clockAt sets the day and hour through the default time zone.
 */
package com.dorretec.newmeter

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Switch
import kotlinx.android.synthetic.main.activity_taxi_meter.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Duration
import java.util.Calendar
import java.util.Calendar.*
import java.util.Date
import java.util.SimpleTimeZone
import java.util.TimeZone

// Helpers of both meter tests (OldMeterActivityTest uses them too).

/** Fixes the wall clock the meters read through Calendar: a default time zone in which now is [day] [hhmm]:00. */
fun clockAt(day: Int, hhmm: String) {
    // Splits text such as "10:00" into hours and minutes.
    val (h, m) = hhmm.split(":").map { it.toLong() }
    val week = 7 * 86_400_000L
    // The target time in milliseconds from the start of the week, where Calendar's SUNDAY is 1.
    // For example, TUESDAY at 10:00 gives (2 × 24 + 10) × 3,600,000 = 208,800,000.
    val want = ((day - 1) * 24 + h) * 3_600_000 + m * 60_000
    // Adding four days makes the week start on Sunday at 00:00 UTC, so this is the current time in
    // milliseconds since that Sunday.
    val have = Math.floorMod(Date().time + 4 * 86_400_000L, week) // 1 Jan 1970 was a Thursday
    // The offset is moved into the range of minus half a week to plus half a week: a difference of
    // six days becomes minus one day. At most 302,400,000 ms, it fits an Int.
    val shift = Math.floorMod(want - have, week).let { if (it > week / 2) it - week else it }
    // With this raw offset, a Calendar made in the default zone reads the wanted weekday and time.
    TimeZone.setDefault(SimpleTimeZone(shift.toInt(), "test"))
}

/** Idles the main looper while the meter's threads run in real time, until [done] or [ms] have passed. */
fun runFor(ms: Long, done: () -> Boolean = { false }) {
    // One round per 50 ms, so 700 ms means 14 rounds of idling and sleeping. The done check runs
    // after each idle and returns early.
    repeat((ms / 50).toInt()) {
        TestHost.idle()
        if (done()) return
        Thread.sleep(50)
    }
    // A last idle delivers whatever the threads posted during the final sleep.
    TestHost.idle()
}

/**
 * Grants fine location and enables the GPS provider on the shadow LocationManager, so the meters
 * can register for fixes.
 */
fun gpsOn() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

/** A GPS fix at [lat], [lon] moving at [speed] m/s, then time for the meter's location thread to count it. */
fun drive(lat: Double, lon: Double, speed: Float = 0f) {
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        // The fix takes the current wall time, and elapsedRealtimeNanos is that time converted
        // from milliseconds to nanoseconds.
        latitude = lat; longitude = lon; this.speed = speed; time = Date().time; elapsedRealtimeNanos = time * 1_000_000
    }
    // The shadow passes the fix to the listeners registered for the GPS provider.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).simulateLocation(fix)
    runFor(500)
}

/** Threads still running code of [activity] after a second, in which interrupted or flagged loops end. */
fun threadsOf(activity: Class<*>) = runFor(1000).let {
    // Keeps each thread that has any frame in the class or in its inner or lambda classes, because
    // cutting a name at '$' maps Outer$1 to Outer.
    Thread.getAllStackTraces().keys.filter { t -> t.stackTrace.any { it.className.substringBefore('$') == activity.name } }
}

fun metres(lat1: Double, lon1: Double, lat2: Double, lon2: Double) =
    FloatArray(1).also { Location.distanceBetween(lat1, lon1, lat2, lon2, it) }[0].toDouble()

@RunWith(RobolectricTestRunner::class)
class TaxiMeterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()

    @After
    fun restoreClock() = TimeZone.setDefault(zone)

    // A bare meter with default data, not opened from home.
    private fun newMeter() = Robolectric.buildActivity(TaxiMeterActivity::class.java).setup().get()

    @Test
    fun premiumTripWithEilatTariffsExtrasAndReceipt() {
        // A premium_plus purchase, plus Eilat start, minute, order and baggage prices set in the
        // database.
        TestHost.start(purchases = listOf("premium_plus"), data = mapOf(
            "eilat_startMeterPrice" to 20.0, "eilat_price2" to 3.0, "eilat_order" to 6.0, "eilat_baggage" to 5.0))
        clockAt(TUESDAY, "22:30") // fare 2
        gpsOn()
        // Registers a WhatsApp activity that answers https view intents, so the receipt can find a
        // receiver. No business-app activity is registered.
        val wa = ComponentName("com.whatsapp", "com.whatsapp.Send")
        shadowOf(app.packageManager).addActivityIfNotPresent(wa)
        shadowOf(app.packageManager).addIntentFilterForActivity(wa, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.idle()
        // Eilat is turned on in the home settings dialog, and the meter is then opened from the
        // intent the home screen started.
        main.findViewById<View>(R.id.meterSettingIv).performClick()
        ShadowDialog.getLatestDialog().findViewById<Switch>(R.id.eilatSwitch).performClick()
        main.findViewById<View>(R.id.futetMeterCl).performClick()
        val meter = Robolectric.buildActivity(TaxiMeterActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()

        meter.startTaxiMeterBtn.performClick()
        runFor(700)
        // The Eilat start price, at fare 2 because the clock reads Tuesday 22:30.
        assertEquals("20.0", meter.taxiMeterTxt.text.toString())
        assertEquals("2", meter.taxiMeterFareTxtTv.text.toString())
        val started = shadowOf(app).nextStartedService
        // The service is built from the intent the meter started. It runs in the foreground with a
        // notification on the app's channel.
        val service = Robolectric.buildService(LocationService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(App.CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)

        drive(32.0800, 34.7800) // the first fix only anchors
        drive(32.0818, 34.7800)
        val moved = metres(32.0800, 34.7800, 32.0818, 34.7800)
        // The label shows kilometres to three decimals, so the tolerance is half of the last shown
        // digit.
        assertEquals(moved / 1000, meter.distTaxiMeterTV.text.toString().toDouble(), 0.0005)

        // Opens the extras panel before the extra buttons are pressed.
        meter.taxiMeterExtraCl.performClick()
        with(meter) { listOf(odrerTxiMeterTv, airportTxiMeterTv, rmonTxiMeterTv, hifaPortTxiMeterTv, carmel1TxiMeterTv,
            carmel2TxiMeterTv, road6TxiMeterTv, road6NorthTxiMeterTv, baggageTxiMeterTv, _3BTv) }.forEach { it.performClick() }
        // 6 + 5 + 2 + 2 + 19.98 (Carmel 2 replaces Carmel 1) + 15.72 + 5.94 + 3 bags × 5 = 71.64
        assertEquals("71.6", meter.taxiMeterExtrasTv.text.toString())

        meter.hideTaxiMeterBtn.performClick()
        assertEquals(0f, meter.taxiMeterTxt.alpha)
        meter.hideTaxiMeterBtn.performClick()
        assertEquals(1f, meter.taxiMeterTxt.alpha)

        // Waits up to seven seconds for the first timed tick to change the fare.
        runFor(7000) { meter.taxiMeterTxt.text.toString() != "20.0" }
        // one 5 s tick: a twelfth of the fare's minute price, and the distance at price / 1000 a metre
        val tick = BigDecimal(20.0 + 3.0 / 12 + moved * (3.0 / 1000)).setScale(2, RoundingMode.HALF_EVEN)
        assertEquals(tick.toString(), meter.taxiMeterTxt.text.toString())

        meter.startTaxiMeterBtn.performClick()
        // Stopping adds the extras: the ticked fare plus 71.6, rounded to one decimal.
        val total = BigDecimal(tick.toDouble() + 71.6).setScale(1, RoundingMode.HALF_EVEN).toString()
        assertEquals(total, meter.taxiMeterTxt.text.toString())
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        meter.openSendToClintBtn.performClick()
        meter.whatsappSendToClintIV.performClick()
        // A local number without its leading zero becomes 972 followed by the number.
        meter.phoneNumberEv.setText("501234567")
        meter.sendToClintIv.performClick()
        val whatsapp = shadowOf(meter).nextStartedActivity
        assertEquals("com.whatsapp", whatsapp.`package`)
        assertEquals("972501234567", whatsapp.data!!.getQueryParameter("phone"))
        assertTrue(whatsapp.data!!.getQueryParameter("text")!!.contains(total))
        // The business app has no registered activity, so its button opens the store page instead.
        meter.whatsappBizSendToClintIV.performClick()
        meter.phoneNumberEv.setText("501234567")
        meter.sendToClintIv.performClick()
        assertEquals("market://details?id=com.whatsapp.w4b", shadowOf(meter).nextStartedActivity.dataString)
        meter.emailSendToClintIV.performClick()
        meter.phoneNumberEv.setText("rider@example.com")
        meter.sendToClintIv.performClick()
        val mail = shadowOf(meter).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The address is percent-encoded in the mailto data, and the decoded data must contain the
        // total.
        assertTrue(mail.dataString!!.startsWith("mailto:rider%40example.com?"))
        assertTrue(Uri.decode(mail.dataString).contains(total))

        meter.taxiMeterBackBtn.performClick()
        assertTrue(meter.isFinishing)
    }

    @Test
    fun unpaidTripOfflineWithExtraTogglesAndNoReceipt() {
        TestHost.start()
        // A null network puts the meter offline: the error label shows and the meter panel is
        // dimmed to 0.1.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val meter = newMeter()
        assertEquals(View.VISIBLE, meter.internetErrorTv.visibility)
        assertEquals(0.1f, meter.taxiMeteCl.alpha)

        meter.startTaxiMeterBtn.performClick()
        TestHost.idle()
        assertEquals("10.7", meter.taxiMeterTxt.text.toString()) // the sample's 10.68, not Eilat's
        with(meter) { listOf(odrerTxiMeterTv, odrerTxiMeterTv, carmel2TxiMeterTv, carmel1TxiMeterTv, baggageTxiMeterTv, _1BTv,
            baggageTxiMeterTv, _2BTv, baggageTxiMeterTv, _2BTv) }.forEach { it.performClick() }
        // order on and off; Carmel 1 (9.99) replaces Carmel 2; 1 bag, then 2, then 2 pressed again: no bags
        assertEquals("10.0", meter.taxiMeterExtrasTv.text.toString())
        meter.startTaxiMeterBtn.performClick()
        // Stopping the trip adds the 10.0 of extras to 10.7, giving 20.7.
        assertEquals("20.7", meter.taxiMeterTxt.text.toString())

        meter.openSendToClintBtn.performClick()
        with(meter) { listOf(whatsappSendToClintIV, whatsappBizSendToClintIV, emailSendToClintIV) }.forEach { it.performClick() }
        // Each of the three receipt buttons gives the platinum-only toast, and the send panel
        // stays hidden.
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals(meter.getString(R.string.platinum_only), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, meter.sendCl.visibility)
        System.setProperty("newmeter.data", "missing.json") // the read gets no answer, as offline
        meter.startTaxiMeterBtn.performClick()
        TestHost.idle()
        assertEquals("10.7", meter.taxiMeterTxt.text.toString()) // a second trip starts from the start price
        meter.taxiMeterBackBtn.performClick()
    }

    @Test
    fun distanceCountsInStepsOf15mAndIsBilledInChunks() {
        // Start price 10.0, and a fare-1 minute price of 3.0, which also gives 0.003 a metre.
        TestHost.start(data = mapOf("startMeterPrice" to 10.0, "price1" to 3.0))
        clockAt(TUESDAY, "10:00") // fare 1
        gpsOn()
        val meter = newMeter()
        meter.startTaxiMeterBtn.performClick()
        runFor(300)
        drive(32.08000, 34.78) // anchor
        drive(32.08009, 34.78) // 10 m: not counted
        assertEquals("0", meter.distTaxiMeterTV.text.toString())
        // At 40 m from the anchor the distance counts, and the label shows it in kilometres.
        drive(32.08036, 34.78) // 40 m from the anchor
        assertEquals(metres(32.08, 34.78, 32.08036, 34.78) / 1000, meter.distTaxiMeterTV.text.toString().toDouble(), 0.0005)

        runFor(7000) { meter.taxiMeterTxt.text.toString() != "10.0" }
        assertEquals("10.25", meter.taxiMeterTxt.text.toString()) // 40 m × 0.003 = 0.12 is under a chunk: time only
        drive(32.08063, 34.78) // 30 m more: 70 m waiting
        runFor(7000) { meter.taxiMeterTxt.text.toString() != "10.25" }
        // The fix is about 70 m from the anchor, and all of it is billed now, including the 40 m
        // not billed before: 10.25 + 0.25 + 70 × 0.003 ≈ 10.71.
        val expected = BigDecimal(10.25 + 3.0 / 12 + metres(32.08, 34.78, 32.08063, 34.78) * (3.0 / 1000))
        assertEquals(expected.setScale(2, RoundingMode.HALF_EVEN).toString(), meter.taxiMeterTxt.text.toString())
        meter.taxiMeterBackBtn.performClick()
    }

    @Test
    fun unpaidTripsLeaveNoListenerGpsOrThreadBehind() {
        TestHost.start()
        gpsOn()
        val screen = Robolectric.buildActivity(TaxiMeterActivity::class.java).setup()
        val meter = screen.get()
        meter.startTaxiMeterBtn.performClick()
        runFor(1200)
        // Overwrites the value the holiday listener writes, then waits through more fare checks.
        meter.holidayEveDate = "answered"
        runFor(1200)
        assertEquals("answered", meter.holidayEveDate) // the holiday listener is added once, not on every fare check
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the ads start
        meter.startTaxiMeterBtn.performClick()
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        assertEquals(0, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size) // no GPS after the trip
        // A second trip runs to its ads. A third is started, stopped and started again, then the
        // screen is destroyed during that third trip.
        meter.startTaxiMeterBtn.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // the second trip's ads
        meter.startTaxiMeterBtn.performClick()
        meter.startTaxiMeterBtn.performClick() // a third trip, gone before its ads start, as on rotation
        screen.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // No thread of the meter may still be running afterwards.
        assertEquals(emptyList<Thread>(), threadsOf(TaxiMeterActivity::class.java))
    }

    /** The fare the new meter shows at [day] [hhmm] when [holiday] (a database key) holds today's date. */
    private fun fare(day: Int, hhmm: String, holiday: String = ""): String {
        clockAt(day, hhmm)
        val now = Calendar.getInstance()
        // Today's date under the moved clock, as day/month/year without zero padding.
        val date = "${now[DAY_OF_MONTH]}/${now[MONTH] + 1}/${now[YEAR]}"
        // The chosen holiday key holds today's date and the other two hold "-", so only one
        // holiday rule can apply.
        TestHost.useData(listOf("holidayEveDate", "holidayDate", "holidayLastNigtDate").associateWith { if (it == holiday) date else "-" })
        val meter = newMeter()
        meter.startTaxiMeterBtn.performClick()
        // Gives the meter 1.2 seconds to check the fare before the label is read, and back then
        // ends the screen.
        runFor(1200)
        return meter.taxiMeterFareTxtTv.text.toString().also { meter.taxiMeterBackBtn.performClick() }
    }

    @Test
    fun fareByWeekdayTimeAndHolidayDates() {
        TestHost.start()
        // Sunday before 06:00 is fare 3, and at 06:00 it becomes fare 1. Friday switches to fare 2
        // at 16:01, Thursday 23:30 and Saturday 20:00 are fare 3, and Tuesday night is fare 2.
        assertEquals("3", fare(SUNDAY, "05:59"))
        assertEquals("1", fare(SUNDAY, "06:00"))
        assertEquals("2", fare(TUESDAY, "22:30"))
        assertEquals("3", fare(THURSDAY, "23:30"))
        assertEquals("1", fare(FRIDAY, "16:00"))
        assertEquals("2", fare(FRIDAY, "16:01"))
        assertEquals("3", fare(SATURDAY, "20:00"))
        assertEquals("2", fare(TUESDAY, "20:00", "holidayEveDate")) // as Friday
        assertEquals("2", fare(TUESDAY, "12:00", "holidayDate")) // as Saturday
        assertEquals("3", fare(TUESDAY, "05:00", "holidayLastNigtDate")) // as Sunday before 06:00
        assertEquals("1", fare(TUESDAY, "07:00", "holidayLastNigtDate")) // after 06:00 Tuesday again
    }

    @Test
    fun notificationClosesTheApp() {
        TestHost.start()
        val service = Robolectric.buildService(LocationService::class.java).create().startCommand(0, 1).get()
        // The shadow of the notification's pending intent gives back the intent a tap would send,
        // so CloseActivity is built from that intent.
        val tap = shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent
        val close = Robolectric.buildActivity(CloseActivity::class.java, tap).setup().get()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(close.isFinishing)
    }
}
