/*
 * Tests of the premium purchase screen, which shows sale panels and a member panel according to
 * the user's purchases and the database's sale values. Each test calls TestHost.start with
 * database values and purchases, builds the screen with open(), and checks which panels are
 * visible, what they say and the premium flags stored in MyPreference.
 */
package com.dorretec.newmeter

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Idles after setup so that database answers and purchase results have reached the screen
     * before any assertion.
     */
    private fun open(): PremiumActivity {
        val screen = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()
        TestHost.idle()
        return screen
    }

    private fun PremiumActivity.shown(id: Int) = findViewById<View>(id).visibility
    private fun PremiumActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Unpaid, the sale panels show the database's sale texts; a purchase ends "not completed". */
    @Test
    fun unpaidSeesSalesAndACancelledPurchase() {
        TestHost.start(data = mapOf("premiumMessage" to "זהב בחצי מחיר", "premiumPlusMessage" to "פלטינום בחצי מחיר"))
        val screen = open()
        assertEquals(View.VISIBLE, screen.shown(R.id.salePremiumCl))
        assertEquals(View.VISIBLE, screen.shown(R.id.salePremiumPlusCl))
        assertEquals(View.GONE, screen.shown(R.id.memberCl))
        assertEquals("זהב בחצי מחיר", screen.text(R.id.salePremiumTv))
        assertEquals("פלטינום בחצי מחיר", screen.text(R.id.salePremiumPlusTv))
        screen.findViewById<View>(R.id.upgradePremiumPlusBtn).performClick()
        TestHost.idle()
        // In this setup the purchase ends with the not-completed toast and does not set the
        // premium-plus flag.
        assertEquals("העסקה לא הושלמה, לא תחויב בשום סכום ", ShadowToast.getTextOfLatestToast())
        assertEquals(false, MyPreference(app).getPremiumPlusStatusFun())
    }

    /** Members: gold keeps the platinum offer; platinum sees only its member panel. Sale texts need the database's sale flag. */
    @Test
    fun membershipPanelsFollowThePurchase() {
        // The sale flag is "false" and the purchases hold "ad_free". That sets premium but not
        // premium-plus, so the member panel shows and only the platinum offer remains.
        TestHost.start(data = mapOf("saleTrueOrFalse" to "false"), purchases = listOf("ad_free"))
        var screen = open()
        assertEquals(View.VISIBLE, screen.shown(R.id.memberCl))
        assertEquals(View.GONE, screen.shown(R.id.salePremiumCl))
        assertEquals(View.VISIBLE, screen.shown(R.id.salePremiumPlusCl))
        // With no sale, the platinum panel shows a fixed label rather than a database message.
        assertEquals("מנוי פלטינום", screen.text(R.id.salePremiumPlusTv))
        assertEquals(true to false, MyPreference(app).let { it.getPremiumStatusFun() to it.getPremiumPlusStatusFun() })

        // The "premium_plus_2021" purchase sets premium-plus and hides both sale panels.
        TestHost.start(purchases = listOf("premium_plus_2021"))
        screen = open()
        assertEquals(View.VISIBLE, screen.shown(R.id.memberCl))
        assertEquals(View.GONE, screen.shown(R.id.salePremiumCl))
        assertEquals(View.GONE, screen.shown(R.id.salePremiumPlusCl))
        assertEquals(true, MyPreference(app).getPremiumPlusStatusFun())
    }
}
