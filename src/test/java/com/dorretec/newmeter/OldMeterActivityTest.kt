/*
 * Robolectric tests of the older meter screen, which runs real background threads and starts a
 * location service. Tests therefore combine main-looper idling with wall-clock waits through
 * runFor. clockAt moves the default time zone so the meter reads a chosen weekday and hour, and
 * @After puts the original zone back for later tests. Trips are driven by simulated GPS fixes, and
 * the meter's fare, distance and extras are read through synthetic view properties and checked
 * after each step.
 */
package com.dorretec.newmeter

import android.location.LocationManager
import android.view.View
import kotlinx.android.synthetic.main.activity_old_meter.*
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar.*
import java.util.TimeZone

// clockAt, runFor, gpsOn, drive, metres and threadsOf are in TaxiMeterActivityTest.kt.
@RunWith(RobolectricTestRunner::class)
class OldMeterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is made, before any test moves the clock.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreClock() = TimeZone.setDefault(zone)

    /** Idles between create and start: a poller started in onCreate posts every 300 ms, and each post that
     *  finds the fare set starts one more time-charging thread, so two posts queued by a slow start leave one running. */
    private fun oldMeterScreen() = Robolectric.buildActivity(OldMeterActivity::class.java).create().also { runFor(400) }
        .start().postCreate(null).resume().visible()
    private fun oldMeter() = oldMeterScreen().get()

    @Test
    fun tripWithDistancePricingExtrasHideAndSummary() {
        TestHost.start()
        clockAt(SATURDAY, "12:00") // fare 2: under 40 km/h the first jump is 153 m, then every 62 m
        gpsOn()
        val meter = oldMeter()
        // Gives the poller time to set the fare and start the location service.
        runFor(700)
        assertEquals(app.getString(R.string.fair2), meter.fair1or2or3TextViewOldMeter.text.toString())
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        drive(32.0800, 34.78, 10f) // 36 km/h; the first fix only anchors
        drive(32.0818, 34.78, 10f) // 200 m
        // The 200 m have passed the 153 m first jump.
        assertEquals("12.70", meter.meterTextViewOldMeter.text.toString())
        drive(32.08245, 34.78, 10f) // 72 m
        // The 72 m cover one 62 m step, which adds 0.30.
        assertEquals("13.00", meter.meterTextViewOldMeter.text.toString())

        // Turns on the order extra, adds two bags and removes one, then marks airport and a third
        // passenger. That leaves one bag at 4.4.
        meter.checkBoxOrder2OldMeter.performClick()
        meter.meterAddBaggaeBtn.performClick()
        meter.meterAddBaggaeBtn.performClick()
        meter.meterRemoveBaggageBtn.performClick()
        meter.checkBoxAirPortOldMeter.performClick()
        meter.checkBox3PassngerOldMeter.performClick()
        assertEquals("5.2", meter.extraorderTextViewOldMeter.text.toString())
        assertEquals("4.4", meter.extraBaggageTextViewOldMeter.text.toString())
        assertEquals("5.0", meter.airPortTextViewOldMeter.text.toString())
        assertEquals("5.0", meter.extraPassngerTextViewOldMeter.text.toString())

        // Hiding makes the fare table fully transparent and shows the meter-running label instead.
        // A second click brings the table back.
        meter.hideOldMeterSwitch.performClick()
        assertEquals(0f, meter.tableLayoutOldMeter.alpha)
        assertEquals(View.VISIBLE, meter.meterRunningTv.visibility)
        meter.hideOldMeterSwitch.performClick()
        assertEquals(1f, meter.tableLayoutOldMeter.alpha)

        meter.finishTripButtonOldMeter.performClick()
        // 13.00 + order 5.2 + 1 bag 4.4 + airport 5.0 + extra passenger 5.0
        assertEquals("32.6", meter.meterTextViewOldMeter.text.toString())
        assertEquals("32.6 " + app.getString(R.string.ils), meter.finalPriceChangeViewOldMeter.text.toString())
        assertEquals(View.VISIBLE, meter.finalExtraBaggageTableRowOldMeter.visibility)
        assertEquals(View.VISIBLE, meter.extraPassngerExtraTableRowOldMeter.visibility)
        // After the trip ends, the finish button is disabled, so it cannot be pressed twice.
        assertFalse(meter.finishTripButtonOldMeter.isEnabled)
        // Going back stops the location service that the screen started.
        meter.backImageViewOldMeter.performClick()
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun fare1JumpsAfter555mNothingWhileStoppedAndBaggageSums() {
        TestHost.start()
        clockAt(TUESDAY, "10:00") // fare 1: under 40 km/h the first jump is 555 m
        gpsOn()
        val meter = oldMeter()
        runFor(700)
        drive(32.0800, 34.78, 10f)
        drive(32.0845, 34.78, 10f) // 500 m
        // 500 m is still under the 555 m first jump, so the start price is unchanged.
        assertEquals("12.4", meter.meterTextViewOldMeter.text.toString())
        drive(32.0851, 34.78, 10f) // 567 m in all
        assertEquals("12.70", meter.meterTextViewOldMeter.text.toString())
        drive(32.0860, 34.78, 5f) // 100 m at 18 km/h counts as stopped: no distance charge
        assertEquals("12.70", meter.meterTextViewOldMeter.text.toString())

        // Each bag costs 4.4, so three bags make 13.2 and removing one leaves 8.8. At zero bags
        // the text is empty and the remove button is disabled.
        repeat(3) { meter.meterAddBaggaeBtn.performClick() }
        assertEquals("13.2", meter.extraBaggageTextViewOldMeter.text.toString())
        meter.meterRemoveBaggageBtn.performClick()
        assertEquals("8.8", meter.extraBaggageTextViewOldMeter.text.toString())
        repeat(2) { meter.meterRemoveBaggageBtn.performClick() }
        assertEquals("", meter.extraBaggageTextViewOldMeter.text.toString())
        assertFalse(meter.meterRemoveBaggageBtn.isEnabled)
        meter.backImageViewOldMeter.performClick()
    }

    @Test
    fun fastTripCountsOnAfterPauseAndEndsAtDestroy() {
        TestHost.start()
        clockAt(SATURDAY, "12:00") // fare 2
        gpsOn()
        val screen = oldMeterScreen()
        val meter = screen.get()
        runFor(700)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // Only one GPS listener is registered after create and resume.
        assertEquals(1, gps.getLocationRequests(LocationManager.GPS_PROVIDER).size) // one listener, not two
        drive(32.0800, 34.78, 17f) // 61 km/h; the first fix only anchors
        // A pause and resume in the middle of the trip must not lose the anchor fix or add a
        // second listener.
        screen.pause().resume() // the driver switches apps and back
        drive(32.0809, 34.78, 17f)
        // Rounds the metres to whole metres, then turns them into kilometres, which is the form
        // the distance label shows.
        val moved = Math.rint(metres(32.0800, 34.78, 32.0809, 34.78)) / 1000 // 100 m
        assertEquals(app.getString(R.string.trip_dist) + " " + moved, meter.tripDistTextViewOldMeter.text.toString())
        assertEquals("12.4", meter.meterTextViewOldMeter.text.toString()) // fare 2's first jump is no 45 m at speed
        screen.pause().stop().destroy() // as on rotation
        // Destroying the screen must end all of its threads.
        assertEquals(emptyList<Thread>(), threadsOf(OldMeterActivity::class.java))
    }

    /**
     * Sets the clock, opens a meter, gives the poller 500 ms to pick a fare, reads the fare label,
     * then presses back to end that screen.
     */
    private fun fare(day: Int, hhmm: String): String {
        clockAt(day, hhmm)
        val meter = oldMeter()
        runFor(500)
        return meter.fair1or2or3TextViewOldMeter.text.toString().also { meter.backImageViewOldMeter.performClick() }
    }

    @Test
    fun fareByWeekdayAndTime() {
        TestHost.start()
        val (one, two) = app.getString(R.string.firstFair) to app.getString(R.string.fair2)
        // Weekdays use fare 1 from 05:30 through 20:59 and fare 2 outside those hours. Friday
        // switches to fare 2 at 17:00, and Saturday and early Sunday use fare 2.
        assertEquals(two, fare(TUESDAY, "05:29"))
        assertEquals(one, fare(TUESDAY, "05:30"))
        assertEquals(one, fare(TUESDAY, "20:59"))
        assertEquals(two, fare(TUESDAY, "21:00"))
        assertEquals(one, fare(FRIDAY, "16:59"))
        assertEquals(two, fare(FRIDAY, "17:00"))
        assertEquals(two, fare(SATURDAY, "12:00"))
        assertEquals(two, fare(SUNDAY, "03:00"))
    }
}
