/*
 * Covers BusinessCardActivity under Robolectric: fields loaded from MyPreference, sharing limited
 * to a premium_plus purchase, and the text that gets shared. Each test starts TestHost first.
 * install registers fake apps in the shadowed package manager so share intents resolve, and shared
 * pops the next started activity and reads its text extra. Because nextStartedActivity removes
 * what it returns, each check sees only what was started since the previous one.
 */
package com.dorretec.newmeter

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BusinessCardActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so every use builds a new MyPreference over the same application.
     */
    private val pref get() = MyPreference(app)

    /** An installed app [pkg] that takes [action] intents (with an https link or plain text). */
    private fun install(pkg: String, action: String) {
        // Only intent resolution matters, so the activity class name is just the package plus
        // ".Main".
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            // VIEW filters accept https links and every other action accepts plain text, the two
            // kinds of share intent these tests send through.
            if (action == Intent.ACTION_VIEW) addDataScheme("https") else addDataType("text/plain")
        })
    }

    /**
     * Starts the host with that purchase and then creates MainActivity. It idles so that queued
     * work is done before a card opens.
     */
    private fun premiumPlus() {
        TestHost.start(purchases = listOf("premium_plus"))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.idle()
    }

    private fun open() = Robolectric.buildActivity(BusinessCardActivity::class.java).setup().get()
    private fun BusinessCardActivity.field(id: Int) = findViewById<EditText>(id)
    private fun shared(): String = shadowOf(app).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT)!!
    /**
     * Expected card line: the label, one space, the value and a newline; the header line comes
     * before all of them.
     */
    private fun line(label: Int, value: String) = app.getString(label) + " " + value + "\n"

    /** Fields load from preferences, a platinum member shares the card, back saves the fields. */
    @Test
    fun cardLoadsSharesAndSaves() {
        premiumPlus()
        // Saved before open, so onCreate can load it into the field.
        pref.setCompanyNameFun("מוניות הכרמל")
        install("com.facebook.orca", Intent.ACTION_SEND)
        val card = open()
        assertEquals("מוניות הכרמל", card.field(R.id.companyNameEt).text.toString())
        assertEquals(View.GONE, card.findViewById<View>(R.id.platinumOnlyTv).visibility)
        card.field(R.id.userNameEt).setText("אבי")
        card.findViewById<View>(R.id.meesangerCardIv).performClick()
        // Only the two filled fields appear, company before name, under the header line.
        assertEquals(app.getString(R.string.my_business_card) + "\n" + line(R.string.company, "מוניות הכרמל") +
            line(R.string.name_, "אבי"), shared())
        // The back arrow stores the typed name and finishes the screen.
        card.findViewById<View>(R.id.businessCardBackIv).performClick()
        assertEquals("אבי", pref.getUserNameFun())
        assertEquals(true, card.isFinishing)
    }

    /** Non-members: without the app the store opens; with it, the number is asked for, then "platinum only". */
    @Test
    fun sharingIsPlatinumOnly() {
        TestHost.start()
        val card = open()
        assertEquals(View.VISIBLE, card.findViewById<View>(R.id.platinumOnlyTv).visibility)
        card.findViewById<View>(R.id.whatsappCardIv).performClick()
        // With no app installed for the link, the click opens the store page for that package
        // instead.
        assertEquals(Uri.parse("market://details?id=com.whatsapp"), shadowOf(app).nextStartedActivity.data)
        install("com.whatsapp", Intent.ACTION_VIEW)
        card.findViewById<View>(R.id.whatsappCardIv2).performClick()
        assertEquals(app.getString(R.string.enter_number), ShadowToast.getTextOfLatestToast())
        card.field(R.id.businessPhoneNumberEt).setText("501234567")
        card.findViewById<View>(R.id.whatsappCardIv2).performClick()
        assertEquals(app.getString(R.string.platinum_only), ShadowToast.getTextOfLatestToast())
        // Clearing the toast record makes the next check depend on the email click alone.
        ShadowToast.reset()
        card.findViewById<View>(R.id.emailCardIv).performClick()
        assertEquals(app.getString(R.string.platinum_only), ShadowToast.getTextOfLatestToast())
        // The store intent was already taken, so none of the later clicks started anything.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    /** The shared text holds only the filled fields, also after a field is cleared; WhatsApp gets it URL-encoded. */
    @Test
    fun shareTextHoldsOnlyFilledFields() {
        premiumPlus()
        install("com.facebook.orca", Intent.ACTION_SEND)
        install("com.whatsapp", Intent.ACTION_VIEW)
        val card = open()
        card.field(R.id.companyNameEt).setText("מוניות הכרמל")
        card.field(R.id.mobileNumberEt).setText("0501234567")
        val head = app.getString(R.string.my_business_card) + "\n"
        card.findViewById<View>(R.id.meesangerCardIv).performClick()
        assertEquals(head + line(R.string.company, "מוניות הכרמל") + line(R.string.mobile, "0501234567"), shared())
        card.field(R.id.companyNameEt).setText("")
        card.findViewById<View>(R.id.meesangerCardIv).performClick()
        assertEquals(head + line(R.string.mobile, "0501234567"), shared())
        // The number is typed without its leading zero; the sent link carries it with 972 in
        // front.
        card.field(R.id.businessPhoneNumberEt).setText("501234567")
        card.findViewById<View>(R.id.whatsappCardIv2).performClick()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("972501234567", sent.data!!.getQueryParameter("phone"))
        // getQueryParameter decodes the text, so it compares equal to the plain card text.
        assertEquals(head + line(R.string.mobile, "0501234567"), sent.data!!.getQueryParameter("text"))
    }
}
