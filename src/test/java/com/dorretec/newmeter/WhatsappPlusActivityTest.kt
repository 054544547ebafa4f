/*
 * Robolectric tests of WhatsappPlusActivity, the screen that opens a WhatsApp chat to a typed
 * number. Each test resets the host through TestHost.start, then makes WhatsApp resolvable or
 * grants location as it needs, and builds the screen. It then sets fields and clicks views, and
 * checks the started intent, the toasts, view visibility and the credit count kept in
 * MyPreference. Work the screen posts to the main looper runs only when TestHost.idle is called,
 * so checks that depend on it follow an idle. ThreadNotingGeocoder answers address lookups for the
 * location test and records whether any of them ran on the main thread.
 */
package com.dorretec.newmeter

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class WhatsappPlusActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read builds a fresh MyPreference over the application and sees the values
     * the screen wrote since the last read.
     */
    private val pref get() = MyPreference(app)
    /**
     * Compared with the toast the screen shows when a send is tried with no credits left.
     */
    private val noCredits = "\u05dc\u05e9\u05d9\u05de\u05d5\u05e9 \u05d1\u05e4\u05d5\u05e0\u05e7\u05e6\u05d9\u05ea \u05e9\u05dc\u05d9\u05d7\u05ea \u05d5\u05d5\u05d0\u05d8\u05e1\u05d0\u05e4 \u05e0\u05d3\u05e8\u05e9 \u05e7\u05e8\u05d3\u05d9\u05d8\u05d9\u05dd \u05d0\u05d5 \u05d7\u05e9\u05d1\u05d5\u05df \u05e4\u05dc\u05d8\u05d9\u05e0\u05d5\u05dd,\n \u05e0\u05d9\u05ea\u05df \u05dc\u05e7\u05d1\u05dc \u05e7\u05e8\u05d3\u05d9\u05d8\u05d9\u05dd \u05d1\u05d7\u05d9\u05e0\u05dd \u05d1\u05dc\u05d9\u05d7\u05e6\u05d4 \u05e2\u05dc \u05db\u05e4\u05ea\u05d5\u05e8 \u05e7\u05e8\u05d3\u05d9\u05d8\u05d9\u05dd \u05d1\u05d7\u05d9\u05e0\u05dd"

    /** WhatsApp is installed: it takes the app's https links. */
    private fun installWhatsapp() {
        // The package manager knows only the activities added here. An ACTION_VIEW filter with the
        // default category and the https scheme lets the screen's https link resolve to this
        // WhatsApp package, which the tests check as the started intent's package.
        val component = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
    }

    /**
     * setup() runs the activity through create, start and resume, so its views and listeners exist
     * before a test touches them.
     */
    private fun open() = Robolectric.buildActivity(WhatsappPlusActivity::class.java).setup().get()
    private fun WhatsappPlusActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun WhatsappPlusActivity.send() = findViewById<View>(R.id.sendWhatsappMeesageBtn).performClick()
    private fun WhatsappPlusActivity.shown(id: Int) = findViewById<View>(id).visibility
    /**
     * The count text is the number, a space and the credit string resource, so credits(4) is "4 "
     * followed by that string.
     */
    private fun credits(n: Int) = "$n " + app.getString(R.string.credit)

    /** Number + message open WhatsApp; a non-member spends one of the 4 starting credits. */
    @Test
    fun sendsMessageToNumberForOneCredit() {
        TestHost.start()
        installWhatsapp()
        val screen = open()
        // Runs the screen's posted start-up work; only after it is the credit count filled in.
        TestHost.idle()
        assertEquals(credits(4), screen.findViewById<TextView>(R.id.wCredit_count_tv).text.toString())
        screen.type(R.id.phoneNumberEt, "501234567")
        screen.type(R.id.enterMessageEt, "שלום, אני בדרך")
        // The banner reload thread is read from the private threadAd field before the send,
        // because the send replaces it.
        val firstReload = ReflectionHelpers.getField<Thread>(screen, "threadAd")
        screen.send()
        // nextStartedActivity takes the intent the send started off Robolectric's queue.
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        // The number gets the 972 prefix, so 501234567 becomes phone=972501234567, and the message
        // is URL-encoded as UTF-8.
        assertEquals(Uri.parse("https://api.whatsapp.com/send?phone=972501234567&text=" +
            URLEncoder.encode("שלום, אני בדרך", "UTF-8")), sent.data)
        // One send spends one credit: 4 becomes 3, both in the preferences and in the count on
        // screen.
        assertEquals(3, pref.getCreditForWhatsappStatusFun())
        assertEquals(credits(3), screen.findViewById<TextView>(R.id.wCredit_count_tv).text.toString())
        // The send starts a new banner reload thread; the first one ends.
        firstReload.join(5000)
        assertFalse(firstReload.isAlive)
    }

    /** Credits: an empty number is refused; the last credit sends; at zero nothing is sent; no rewarded ad, so the explanation shows. */
    @Test
    fun creditRules() {
        TestHost.start()
        installWhatsapp()
        // Starting from 2 credits, two sends bring the count to exactly zero.
        pref.setCreditForWhatsappStatusFun(2)
        val screen = open()
        TestHost.idle()
        // While credits are left, the add-credit button stays hidden.
        assertEquals(View.GONE, screen.shown(R.id.wAddCreditBtn))
        // The number field is still empty here. The send is refused with the enter_number toast
        // and spends nothing, as the count after the next two sends shows.
        screen.send()
        assertEquals(app.getString(R.string.enter_number), ShadowToast.getTextOfLatestToast())
        screen.type(R.id.phoneNumberEt, "501234567")
        screen.send()
        screen.send()
        // 2 minus the two sends is 0, and at zero the add-credit button appears.
        assertEquals(0, pref.getCreditForWhatsappStatusFun())
        assertEquals(View.VISIBLE, screen.shown(R.id.wAddCreditBtn))
        // Clears the two intents already started, so that the null check below sees only what the
        // third send starts.
        shadowOf(app).clearNextStartedActivities()
        screen.send()
        assertEquals(noCredits, ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(0, pref.getCreditForWhatsappStatusFun())
        // No rewarded ad is loaded in the test, so the click shows the explanation text instead.
        screen.findViewById<View>(R.id.wAddCreditBtn).performClick()
        assertEquals(View.VISIBLE, screen.shown(R.id.wExplainCreditTv))
    }

    /** A platinum member has no credit panel and sends with no credits left. */
    @Test
    fun platinumSendsWithoutCredits() {
        TestHost.start(purchases = listOf("premium_plus"))
        // The home screen is built and idled first so that it reads the premium_plus purchase. The
        // WhatsApp screen opened after it then treats the user as platinum.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.idle()
        installWhatsapp()
        // Zero credits would refuse a non-member, so a started WhatsApp intent shows that the
        // membership bypasses the credit check.
        pref.setCreditForWhatsappStatusFun(0)
        val screen = open()
        assertEquals(View.GONE, screen.shown(R.id.wCreditCl))
        screen.type(R.id.phoneNumberEt, "501234567")
        shadowOf(app).clearNextStartedActivities()
        screen.send()
        assertEquals("com.whatsapp", shadowOf(app).nextStartedActivity.`package`)
    }

    /** "My location": a network fix is turned into its address, which fills the message. */
    @Test
    @Config(shadows = [ThreadNotingGeocoder::class])
    fun myLocationFillsTheMessage() {
        TestHost.start()
        // The geocoder answers only for exactly these coordinates, which the simulated fix below
        // repeats.
        TestHost.place("הנמל 1, חיפה", 32.82, 34.99)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The screen listens to the network provider, which must be enabled for the shadow to
        // deliver the simulated fix.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val screen = open()
        screen.findViewById<View>(R.id.sendMyLocationBtn).performClick()
        // The fix is delivered to the listener that the click registered.
        shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 32.82
            longitude = 34.99
        })
        val message = screen.findViewById<EditText>(R.id.enterMessageEt)
        // The address lookup runs off the main thread and its result is posted back. So each pass
        // idles the main looper and sleeps 20 ms, until the message is filled or 5 seconds have
        // passed.
        val deadline = System.currentTimeMillis() + 5000
        while (message.text.isEmpty() && System.currentTimeMillis() < deadline) {
            TestHost.idle()
            Thread.sleep(20)
        }
        // The message is the address_ string, a space, a line break, a space and then the address
        // line set by TestHost.place.
        assertEquals(app.getString(R.string.address_) + " \n " + "הנמל 1, חיפה", message.text.toString())
        // The button stays unclickable once the location has been filled in.
        assertFalse(screen.findViewById<View>(R.id.sendMyLocationBtn).isClickable)
        // This is false only if no lookup in this run happened on the main looper's thread.
        assertFalse(ThreadNotingGeocoder.onMainThread)
    }

    /** The location permission granted at the prompt: location is asked for; closing the screen stops it and the banner reloads. */
    @Test
    fun locationGrantedAtThePromptAndStoppedAtClose() {
        TestHost.start()
        val locations = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val controller = Robolectric.buildActivity(WhatsappPlusActivity::class.java).setup()
        val screen = controller.get()
        // The permission is not granted yet, so the click prompts for fine location instead of
        // asking for updates.
        screen.findViewById<View>(R.id.sendMyLocationBtn).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Delivers the answer with the request code the screen asked with, granted both in the
        // result array and in the shadow app.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Exactly one network location request is registered after the grant.
        assertEquals(1, shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).size)
        val reload = ReflectionHelpers.getField<Thread>(screen, "threadAd")
        // Closing runs pause, stop and destroy in order. After it no network request is left, and
        // the reload thread read above ends within 5 seconds.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
        reload.join(5000)
        assertFalse(reload.isAlive)
    }
}

/** The test geocoder's answers, noting whether an address was looked up on the main (UI) thread. */
@Implements(Geocoder::class)
class ThreadNotingGeocoder {
    companion object {
        var onMainThread = false
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // The value is ORed, so once any lookup has run on the main thread the flag stays true for
        // later calls.
        onMainThread = onMainThread || Looper.getMainLooper().isCurrentThread
        // Gives the same answers as TestGeocoder: places whose coordinates exactly equal the asked
        // ones, at most maxResults of them.
        return TestGeocoder.places.values.filter { it.latitude == latitude && it.longitude == longitude }.take(maxResults)
    }
}
