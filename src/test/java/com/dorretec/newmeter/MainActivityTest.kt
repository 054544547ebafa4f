/*
 * Robolectric tests that drive the home screen through real clicks, popup-menu items, dialogs and
 * stored preferences, and check which screen each action starts. Each test first calls
 * TestHost.start with database values and purchases, then builds a screen with home(), which idles
 * once setup is done. started() pops the next queued activity intent, so each call consumes one,
 * and a null right after a click means nothing was launched. Several tests build a second home
 * screen on purpose, to show that a setting survives into a new activity instance through
 * MyPreference.
 */
package com.dorretec.newmeter

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.dorretec.newmeter.db.FlowActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Runs the full create-to-visible lifecycle with the given intent, or with none. It idles
     * afterwards so that work posted during setup has run before the caller asserts anything.
     */
    private fun home(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { TestHost.idle() }

    /**
     * The view type is inferred at each call site, so asking for the wrong widget type fails there
     * with a ClassCastException.
     */
    private fun <T : View> MainActivity.v(id: Int): T = findViewById(id)
    private fun MainActivity.click(id: Int) = v<View>(id).performClick()
    /**
     * Reading nextStartedActivity removes that intent from the shadow's queue. A second call
     * returns the next intent, or null once the queue is empty.
     */
    private fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity
    /**
     * Moves the main looper's clock forward by two seconds, which runs delayed posts such as the
     * loading delay a non-premium user waits through before a tool opens.
     */
    private fun idle2s() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    /**
     * Null for an intent with no explicit component, such as a chooser.
     */
    private fun Intent.target() = component?.className

    /** Opens a tool [times] times through its tile (non-premium: 2 s loading each time). */
    private fun MainActivity.openTools(times: Int) = repeat(times) {
        click(R.id.explainCl)
        idle2s()
        // The assertion also consumes the started intent, so later null checks in the same test
        // are not tripped by leftover tool launches.
        assertEquals(ExplanFareActivity::class.java.name, started()?.target())
    }

    /**
     * Opens the popup from the menu icon, then hands the item to the popup's registered click
     * listener, as a tap on that item would.
     */
    private fun menu(a: MainActivity, item: Int) {
        a.click(R.id.menuIv)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        TestHost.idle()
    }

    /**
     * The !! makes the test fail at once if no activity was started or the chooser carries no
     * wrapped intent.
     */
    private fun chooserInner(i: Intent?): Intent {
        assertEquals(Intent.ACTION_CHOOSER, i!!.action)
        return i.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun appStartShowsHomeMessageUpdateAndGetPremium() {
        // Gives a user message, a stored version and a required-update flag. With no purchases,
        // the get-premium link must also show.
        TestHost.start(data = mapOf("messageForUser" to "Hello drivers", "Version" to "2", "RequiredUpdate" to "true"))
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is App)
        assertTrue(app.getSystemService(NotificationManager::class.java).getNotificationChannel(App.CHANNEL_ID) != null)
        // Uses the real launcher intent of the package, so the screen is opened the way the app
        // list would open it.
        val a = home(app.packageManager.getLaunchIntentForPackage(app.packageName))
        // Checks six tiles. The old-meter tile is left out because it is hidden by default (see
        // meterSettingsHideOldMeterAndEilatPersist).
        for (id in listOf(R.id.futetMeterCl, R.id.explainCl, R.id.fromToCl, R.id.whatsappCl, R.id.flowMainCl, R.id.taxiDriverCl))
            assertTrue(a.v<View>(id).isShown)
        assertEquals("Hello drivers", a.v<TextView>(R.id.messageTv).text.toString())
        assertEquals(View.VISIBLE, a.v<View>(R.id.messageCl).visibility)
        assertEquals(View.VISIBLE, a.v<View>(R.id.requiredUpdateInclude).visibility)
        assertEquals(View.VISIBLE, a.v<View>(R.id.getPremiumTv).visibility)
    }

    @Test
    fun requiredUpdateWithoutStoredVersionShowsNoPanel() {
        // The required-update flag is true, but with Version null the update panel stays hidden.
        TestHost.start(data = mapOf("Version" to null, "RequiredUpdate" to "true"))
        assertEquals(View.GONE, home().v<View>(R.id.requiredUpdateInclude).visibility)
    }

    @Test
    fun toolTilesOpenAfterLoadingOrAtOnceForPremium() {
        val tiles = listOf(
            R.id.futetMeterCl to TaxiMeterActivity::class.java, R.id.oldMeterCl to OldMeterActivity::class.java,
            R.id.explainCl to ExplanFareActivity::class.java, R.id.fromToCl to PlacesActivity::class.java,
            R.id.distAndTimeCl to DistAndTimeActivity::class.java, R.id.orderTaxiCl to OrderTaxiActivity::class.java,
            R.id.businessCardCl to BusinessCardActivity::class.java, R.id.whatsappCl to WhatsappPlusActivity::class.java,
            R.id.flowMainCl to FlowActivity::class.java
        )
        // A non-premium user: each tile first shows the loading view and starts nothing until two
        // seconds pass.
        TestHost.start()
        val a = home()
        for ((tile, cls) in tiles) {
            a.click(tile)
            // Runs what the click posted, so the loading view is already visible.
            TestHost.idle()
            assertEquals(View.VISIBLE, a.v<View>(R.id.loadingIncloude).visibility)
            // Nothing is started yet; the launch waits for the delay.
            assertNull(a.started())
            idle2s()
            assertEquals(View.GONE, a.v<View>(R.id.loadingIncloude).visibility)
            assertEquals(cls.name, a.started()?.target())
        }
        // Each tile started exactly one activity; there are no extra launches.
        assertNull(a.started())

        // A premium_plus purchase hides the get-premium link and opens every tile at once, with no
        // loading view.
        TestHost.start(purchases = listOf("premium_plus"))
        val p = home()
        assertEquals(View.GONE, p.v<View>(R.id.getPremiumTv).visibility)
        for ((tile, cls) in tiles) {
            p.click(tile)
            assertEquals(cls.name, p.started()?.target())
            assertEquals(View.GONE, p.v<View>(R.id.loadingIncloude).visibility)
        }
    }

    @Test
    fun taxiCompanySignUpFlagsEmptyFieldsAndMailsTheValues() {
        TestHost.start()
        val a = home()
        // The error colour is read from resources so that the label checks compare exact colour
        // values.
        val red = a.getColor(R.color.colorRed)
        a.click(R.id.taxiDriverCl)
        assertEquals(View.VISIBLE, a.v<View>(R.id.taxi_add_TL).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.meterCl).visibility)
        a.v<EditText>(R.id.nameEditText).setText("Moshe Cabs")
        a.click(R.id.send_email_bt)
        // Only the name was filled, so only its label escapes the red marking. The empty area and
        // number labels turn red, and no mail is started.
        assertTrue(red != a.v<TextView>(R.id.nameTextView).currentTextColor)
        assertEquals(red, a.v<TextView>(R.id.areaTextView).currentTextColor)
        assertEquals(red, a.v<TextView>(R.id.numberTextView).currentTextColor)
        assertNull(a.started())

        a.v<EditText>(R.id.areaEditText).setText("Haifa")
        a.v<EditText>(R.id.numberEditText).setText("0501234567")
        a.click(R.id.send_email_bt)
        // The mail goes out through a chooser; the inner intent holds the mailto data.
        val mail = chooserInner(a.started())
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mailto data is percent-encoded, so it is decoded before each entered value is
        // searched for.
        val uri = Uri.decode(mail.dataString)
        assertTrue(uri, uri.startsWith("mailto:contact@mail.example?subject="))
        for (value in listOf("Moshe Cabs", "Haifa", "0501234567")) assertTrue(uri, uri.contains(value))
        // Once the mail is sent, the sign-up panel closes and the red marking is cleared.
        assertEquals(View.GONE, a.v<View>(R.id.taxi_add_TL).visibility)
        assertTrue(red != a.v<TextView>(R.id.areaTextView).currentTextColor)
    }

    @Test
    fun couponFromDatabaseGivesPremiumAndThirteenRevokes() {
        // The database holds the active coupon code 77.
        TestHost.start(data = mapOf("Coupon" to 77))
        val a = home()
        menu(a, R.id.destination_coupon)
        assertEquals(View.VISIBLE, a.v<View>(R.id.couponCl).visibility)
        // Enters a code, presses activate and returns the toast that answers it.
        fun activate(code: String): String {
            a.v<EditText>(R.id.couponEt).setText(code)
            a.click(R.id.activateBtn)
            return ShadowToast.getTextOfLatestToast()
        }
        // An empty field, a wrong code and then the right code each get their own toast. The panel
        // stays open until the activation succeeds.
        assertEquals("יש להקליד מספר קופון", activate(""))
        assertEquals("הקופון אינו פעיל", activate("12"))
        assertEquals(View.VISIBLE, a.v<View>(R.id.couponCl).visibility)
        assertEquals("הקופון הופעל בהצלחה", activate("77"))
        assertEquals(View.GONE, a.v<View>(R.id.couponCl).visibility)
        val pref = MyPreference(a)
        // A successful activation stores a counter of 500 and sets the premium flag.
        assertEquals(500, pref.getCouponCounterFun())
        assertTrue(pref.getPremiumStatusFun())
        assertEquals(View.GONE, a.v<View>(R.id.getPremiumTv).visibility)

        // When the database code changes to 13, the next start of home clears the stored coupon:
        // the counter drops to 0, premium is lost and the get-premium link shows again.
        TestHost.useData(mapOf("Coupon" to 13))
        val b = home()
        assertEquals(0, pref.getCouponCounterFun())
        assertFalse(pref.getPremiumStatusFun())
        assertEquals(View.VISIBLE, b.v<View>(R.id.getPremiumTv).visibility)
    }

    @Test
    fun missingCouponCountsAsNone() {
        // The Coupon value is null, and an entered "0" still counts as inactive, so a missing code
        // is not matched as zero.
        TestHost.start(data = mapOf("Coupon" to null))
        val a = home()
        menu(a, R.id.destination_coupon)
        a.v<EditText>(R.id.couponEt).setText("0")
        a.click(R.id.activateBtn)
        assertEquals("הקופון אינו פעיל", ShadowToast.getTextOfLatestToast())
        assertFalse(MyPreference(a).getPremiumStatusFun())
    }

    /** A home screen whose rate dialog shows: the rate counter (20 at first) reached 1 by opening tools. */
    private fun homeWithRateDialog(): Pair<MainActivity, Dialog> {
        // The first screen is used only for the 19 tool opens. The dialog is looked for on the
        // second screen, so it appears when home starts, not when a tool opens.
        home().openTools(19)
        val a = home()
        return a to ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    @Test
    fun rateDialogAfterNineteenToolOpens() {
        TestHost.start()
        val (a, low) = homeWithRateDialog()
        // Three stars is a low rating. It gives the bad-rating toast, closes the dialog, starts
        // nothing and resets the counter to 20.
        low.findViewById<View>(R.id.stars3Iv).performClick()
        low.findViewById<View>(R.id.rateBTN).performClick()
        assertEquals(a.getString(R.string.bad_rate_message), ShadowToast.getTextOfLatestToast())
        assertFalse(low.isShowing)
        assertNull(a.started())
        assertEquals(20, MyPreference(a).getRateCounterFun())

        // Because the counter went back to 20, another 19 opens bring the dialog back for the
        // second round.
        val (b, good) = homeWithRateDialog()
        // Four stars is a good rating. It opens the store page for the package and clears the rate
        // status flag.
        good.findViewById<View>(R.id.stars4Iv).performClick()
        good.findViewById<View>(R.id.rateBTN).performClick()
        assertEquals("market://details?id=com.dorretec.newmeter", b.started()?.dataString)
        assertFalse(MyPreference(b).getRateStatusFun())
    }

    @Test
    fun rateStarClickFillsStarsLikeTheRateDialog() {
        TestHost.start()
        val (a, dialog) = homeWithRateDialog()
        val ids = listOf(R.id.stars1Iv, R.id.stars2Iv, R.id.stars3Iv, R.id.stars4Iv, R.id.stars5Iv)
        // A separate copy of the dialog layout is driven by a standalone RateStarClickListener,
        // and after each click its stars are compared with the dialog's own stars.
        val copy = LayoutInflater.from(a).inflate(R.layout.rates_popup, null)
        val stars = ids.map { copy.findViewById<ImageView>(it) }
        val button = copy.findViewById<Button>(R.id.rateBTN)
        // The button starts hidden, so the later assertions show that the listener is what reveals
        // it.
        button.visibility = View.GONE
        // The listener writes the good-rating result into this holder's element.
        val good = Ref.BooleanRef()
        val listener = RateStarClickListener(stars[0], stars[1], stars[2], stars[3], stars[4], good, button)
        // Compares stars by the drawable resource each image was created from.
        fun images(s: List<ImageView>) = s.map { shadowOf(it.drawable).createdFromResId }
        // Clicks go from the fifth star down to the first, so each click lowers the rating. The
        // flag is true only for indices 3 and 4, which are four and five stars.
        for (i in ids.indices.reversed()) {
            dialog.findViewById<View>(ids[i]).performClick()
            listener.onClick(stars[i])
            assertEquals(images(ids.map { dialog.findViewById<ImageView>(it) }), images(stars))
            assertEquals(View.VISIBLE, button.visibility)
            assertEquals(i >= 3, good.element)
        }
    }

    @Test
    fun soundButtonTogglesAndKeepsTheSetting() {
        TestHost.start()
        val a = home()
        // Turning sound off stores false and dims the icon to half opacity. A new home screen
        // reads the stored value and shows the same dim icon; a second click restores full opacity
        // and true.
        a.click(R.id.soundIv)
        assertFalse(MyPreference(a).getSoundStatusFun())
        assertEquals(0.5f, a.v<View>(R.id.soundIv).alpha)
        val b = home()
        assertEquals(0.5f, b.v<View>(R.id.soundIv).alpha)
        b.click(R.id.soundIv)
        assertTrue(MyPreference(b).getSoundStatusFun())
        assertEquals(1.0f, b.v<View>(R.id.soundIv).alpha)
    }

    @Test
    fun meterSettingsHideOldMeterAndEilatPersist() {
        TestHost.start()
        val a = home()
        // The hide-meter setting is on by default, so the old-meter tile starts hidden and the
        // switch starts checked.
        assertEquals(View.GONE, a.v<View>(R.id.oldMeterCl).visibility)
        a.click(R.id.meterSettingIv)
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        assertTrue(d.findViewById<Switch>(R.id.hideMeterSwitch).isChecked)
        // Flipping both switches shows the old-meter tile at once and stores hide-meter false and
        // Eilat true.
        d.findViewById<Switch>(R.id.hideMeterSwitch).performClick()
        d.findViewById<Switch>(R.id.eilatSwitch).performClick()
        assertEquals(View.VISIBLE, a.v<View>(R.id.oldMeterCl).visibility)
        val pref = MyPreference(a)
        assertFalse(pref.getHideMeterFun())
        assertTrue(pref.getEilatFun())

        // A new screen reads the stored settings: the tile is shown and the switches reflect them.
        // Flipping both again restores the defaults.
        val b = home()
        assertEquals(View.VISIBLE, b.v<View>(R.id.oldMeterCl).visibility)
        b.click(R.id.meterSettingIv)
        val e = ShadowDialog.getLatestDialog()
        assertFalse(e.findViewById<Switch>(R.id.hideMeterSwitch).isChecked)
        assertTrue(e.findViewById<Switch>(R.id.eilatSwitch).isChecked)
        e.findViewById<Switch>(R.id.hideMeterSwitch).performClick()
        e.findViewById<Switch>(R.id.eilatSwitch).performClick()
        assertEquals(View.GONE, b.v<View>(R.id.oldMeterCl).visibility)
        assertTrue(pref.getHideMeterFun())
        assertFalse(pref.getEilatFun())
    }

    @Test
    fun menuItemsOpenWhatTheySay() {
        TestHost.start()
        val a = home()
        // Contact mails through a chooser. Share sends text that contains the app's store id.
        menu(a, R.id.destination_contact_us)
        val mail = chooserInner(a.started())
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(Uri.decode(mail.dataString).startsWith("mailto:contact@mail.example?subject="))
        menu(a, R.id.destination_share)
        val share = chooserInner(a.started())
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.dorretec.newmeter"))
        for ((item, cls, text) in listOf(
            Triple(R.id.destination_privacy, PrivacyPolicyActivity::class.java, R.string.privacy_policy_text),
            Triple(R.id.destination_terms, TermsConditionsActivity::class.java, R.string.terms_conditions_text)
        )) {
            menu(a, item)
            val i = a.started()!!
            assertEquals(cls.name, i.target())
            // Each page is built from the intent the menu started, and its text view must hold the
            // matching string resource.
            val page: Activity = Robolectric.buildActivity(cls, i).setup().get()
            assertEquals(a.getString(text), page.findViewById<TextView>(R.id.textPageTv).text.toString())
        }
        menu(a, R.id.destination_premium)
        assertEquals(PremiumActivity::class.java.name, a.started()?.target())
        // Exit finishes the activity and starts an intent in the home category.
        menu(a, R.id.destination_exit)
        assertTrue(a.isFinishing)
        assertTrue(a.started()!!.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun backOnHomeAsksAndYesCloses() {
        TestHost.start()
        val a = home()
        a.click(R.id.taxiDriverCl)
        // The first back press only closes the open sign-up panel and shows no dialog.
        a.onBackPressed()
        assertEquals(View.GONE, a.v<View>(R.id.taxi_add_TL).visibility)
        assertNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        // The second back press, on the plain home screen, shows the exit dialog. Cancel dismisses
        // it and leaves the activity running.
        a.onBackPressed()
        val d = ShadowDialog.getLatestDialog()
        assertTrue(d.isShowing)
        d.findViewById<View>(R.id.cancelExitBTN).performClick()
        assertFalse(d.isShowing)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        // After a third back press, the yes button of the dialog held in d finishes the activity.
        d.findViewById<View>(R.id.yesExitBTN).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun preferenceCountersClamp() {
        TestHost.start()
        val pref = MyPreference(RuntimeEnvironment.getApplication())
        // The rate counter defaults to 20. Any value of 0 or below is stored as 20, while positive
        // values are kept.
        assertEquals(20, pref.getRateCounterFun())
        for ((given, kept) in listOf(7 to 7, 1 to 1, 0 to 20, -3 to 20)) {
            pref.setRateCounterFun(given)
            assertEquals(kept, pref.getRateCounterFun())
        }
        // The WhatsApp credit defaults to 4. Negative values are stored as 0, and 0 itself is
        // kept.
        assertEquals(4, pref.getCreditForWhatsappStatusFun())
        for ((given, kept) in listOf(3 to 3, 0 to 0, -2 to 0)) {
            pref.setCreditForWhatsappStatusFun(given)
            assertEquals(kept, pref.getCreditForWhatsappStatusFun())
        }
    }
}
