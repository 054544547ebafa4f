/*
 * Runs the app's home screen. onCreate restores settings from MyPreference, wires every tile,
 * dialog and menu item to a handler, and starts Firebase listeners for the app version, the user
 * message, the coupon number and the city list. Access depends on premiumStatus, which
 * premiumResultFun sets from owned Play Billing subscriptions or an active coupon. While it is
 * false, a tile that opens another screen stores the screen's name in toOpenActivity and goes
 * through adsFun and showAdFun, and whatToOpenFuN opens the screen after the interstitial.
 * Counters kept in preferences pace the rating prompt, the update dialog and the coupon's
 * lifetime.
 */
package com.dorretec.newmeter

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.Switch
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.dorretec.newmeter.db.FlowActivity
import kotlin.jvm.internal.Ref

/**
 * Implements PurchasesUpdatedListener so the billing client built in getPremiumFromGoogleFun can
 * report purchase changes to onPurchasesUpdated.
 */
class MainActivity : AppCompatActivity(), PurchasesUpdatedListener {

    /**
     * Created in prefFun, which onCreate runs before any other setup step; every later read or
     * write of a setting goes through this object.
     */
    private lateinit var pref: MyPreference
    private var exitDialog: Dialog? = null
    private var rateDialog: Dialog? = null
    private var updateDialog: Dialog? = null
    private lateinit var billingClient: BillingClient
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var name: String? = null
    private var area: String? = null
    private var phoneNum: String? = null
    /**
     * When false, both players are built from the no_sound clip rather than left null, so the same
     * start() calls work under either setting.
     */
    private var _soundStatus = true
    /**
     * Both players are released and rebuilt by soundsFun or soundFun before use, and released
     * again in onDestroy.
     */
    private var _click: MediaPlayer? = null
    private var _errorMideaPlayer: MediaPlayer? = null
    /**
     * The rating dialog shows at start-up only while rateStatus is true and rateCountStatus is
     * exactly 1. whatToOpenFuN lowers the counter by one for each screen opened through the ad
     * path, and a low rating sets it back to 20.
     */
    private var rateStatus = true
    private var rateCountStatus = 20
    private var adCounter = 1
    /**
     * Both version strings are compared as whole numbers in checkUpdate, so they only take effect
     * when toInt can parse them, for example 14 against 15.
     */
    private var currentVersionNumber: String? = null
    private var versionFromFirebass: String? = null
    /**
     * Holds the database value as text; only the exact string true, together with an older
     * installed version, shows the blocking update view.
     */
    private var requiredUpdate: String = "false"
    /**
     * Mirrors the hide-meter preference; prefFun loads it before hideOldMeterAndEilatFun uses it
     * to set the switch, the old meter tile and the label of the other meter tile.
     */
    private var isOldMeterHided: Boolean = true
    private var isEilat: Boolean = false
    /**
     * Filled in step with listOfCitys by the cities listener: each key is appended here and then
     * wrapped in a Citys object.
     */
    private val cityNameArray: ArrayList<String> = arrayListOf()
    private var messageForUser: String =
        "שדרגנו את האפליקציה עבורך, גרסה חדשה זמינה עכשיו בחנות"
    // dataBase
    private var myRef: DatabaseReference? = null
    private var citiesRef: DatabaseReference? = null
    private var messageForUserFromFirebaseRef: DatabaseReference? = null
    /**
     * Each live listener is kept together with the reference it was added to, so onDestroy can
     * remove exactly that listener from that reference.
     */
    private var messageForUserListener: ValueEventListener? = null
    private var versionListener: ValueEventListener? = null
    private var citiesListener: ValueEventListener? = null
    private var appVerMyRef: DatabaseReference? = null
    private var database: FirebaseDatabase? = null
    private var firebaseDatabase: FirebaseDatabase? = null
    /**
     * Decides the ad path: while false, tile clicks go through adsFun; when true, screens open
     * directly. It is loaded from preferences first and then overwritten whenever premiumResultFun
     * finds a ready billing client.
     */
    private var premiumStatus: Boolean = false
    private val listOfCitys: ArrayList<Citys> = arrayListOf()
    /**
     * Product ids matched against the skus of owned subscriptions in premiumResultFun; either
     * premium-plus id is checked before ad_free.
     */
    private var adFreeNameInGoogleConsole = "ad_free"
    private var premiumPlusNameInGoogleConsole = "premium_plus"
    private var premiumPlusNameInGoogleConsole2021 = "premium_plus_2021"
    private var premiumPlusStatus: Boolean = false
    /**
     * Set by the load callback and cleared when a load fails or an ad starts showing, so a loaded
     * ad is shown at most once.
     */
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Name of the screen to open once the ad flow ends; while it is empty, adsFun only preloads an
     * ad and shows nothing. whatToOpenFuN maps each name to its opener.
     */
    private var toOpenActivity: String = ""
    /**
     * Lets premiumCouponFun read the coupon from the database only once: it starts at 1 and drops
     * to 0 as soon as the first request is sent.
     */
    private var checkCoupon = 1
    /**
     * True while a redeemed coupon is still counting down; premiumResultFun grants premium plus
     * for it when no subscription matches.
     */
    private var premiumCoupon: Boolean = false
    /**
     * Working copy of the stored coupon counter, written back by couponDateCheck and flowFun.
     */
    private var couponCount = 0
    private var mAuth: FirebaseAuth? = null

    /**
     * The order of the calls below matters: prefFun creates pref and billingClient, which later
     * steps use, and dataBase sets myRef before checkUpdate dereferences it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MobileAds.initialize(this) {}

        prefFun()
        dataBase()
        soundsFun()
        appRateFun()
        taxiDriverFun()
        orderTaxiFun()
        animationFun()
        startMeterFun()
        fromToActivity()
        byDistAndTimeFun()
        explainFun()
        oldStartMeterFun()
        soundFun()
        checkUpdate()
        shareFun()
        getCitiesAndTaxiStationDataFromFirebase()
        popupMenuFun()
        businessCardFun()
        whatsappPlusFun()
        exitApp()
        flowFun()
        checkGpsPermissionFun()
        stopLocationServiceFun()
    } // end onCreate

    /**
     * Stops LocationService whenever this screen is created; a failure to stop it is only logged,
     * so start-up carries on.
     */
    private fun stopLocationServiceFun() {
        val intent = Intent(this, LocationService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            stopService(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sets up the notice about the old meter and a settings dialog with two switches. Both
     * switches save to preferences as soon as they are tapped, and the hide switch also shows or
     * hides the old meter tile and swaps the label of the other meter tile.
     */
    private fun hideOldMeterAndEilatFun() {

        // The notice stays visible on every start until its continue button has stored the message
        // flag.
        if (pref.getMessageFun()) findViewById<ConstraintLayout>(R.id.oldMeterOffMessageCl).visibility =
            View.GONE
        else findViewById<ConstraintLayout>(R.id.oldMeterOffMessageCl).visibility =
            View.VISIBLE

        // The empty click listener makes the overlay take every tap, so the tiles beneath it
        // cannot be pressed while the notice is up.
        findViewById<ConstraintLayout>(R.id.oldMeterOffMessageCl).setOnClickListener {  }
        // Continuing also hides the old meter, both in preferences and on screen, besides marking
        // the notice as seen.
        findViewById<Button>(R.id.continueBtn).setOnClickListener {
            findViewById<ConstraintLayout>(R.id.oldMeterOffMessageCl).visibility = View.GONE
            pref.setHideMeterFun(true)
            pref.setMessageFun(true)
            isOldMeterHided = true
            findViewById<ConstraintLayout>(R.id.oldMeterCl).visibility = View.GONE
        }

        // The dialog is built once here and only shown later from the settings icon, so its
        // switches keep the state set below between showings.
        val hideMeterDia = Dialog(this)
        hideMeterDia.requestWindowFeature(Window.FEATURE_NO_TITLE)
        hideMeterDia.setContentView(R.layout.hide_meter_popup)
        hideMeterDia.setTitle(getString(R.string.hide_meter))
        hideMeterDia.setCanceledOnTouchOutside(true)
        val hideMeterSwitch: Switch = hideMeterDia.findViewById(R.id.hideMeterSwitch)
        val eilatSwitch: Switch = hideMeterDia.findViewById(R.id.eilatSwitch)
        val close = hideMeterDia.findViewById<ImageView>(R.id.closeHideMeterIv)
        // The starting state follows the loaded flag: when hidden, the switch is on, the old meter
        // tile is gone and the other tile uses the plain meter label.
        if (isOldMeterHided){
            hideMeterSwitch.isChecked = true
            findViewById<ConstraintLayout>(R.id.oldMeterCl).visibility = View.GONE
            findViewById<TextView>(R.id.futetMeterTV).text = getString(R.string.meter)
        } else {
            hideMeterSwitch.isChecked = false
            findViewById<ConstraintLayout>(R.id.oldMeterCl).visibility = View.VISIBLE
            findViewById<TextView>(R.id.futetMeterTV).text = getString(R.string.futer_meter)
        }

        eilatSwitch.isChecked = isEilat
        // The handler reads the stored value instead of the switch, then writes and displays the
        // opposite value, so the switch and the preference agree even though the switch has
        // already toggled itself on the tap.
        eilatSwitch.setOnClickListener {
            isEilat = pref.getEilatFun()
            if (isEilat) {
                eilatSwitch.isChecked = false
                pref.setEilatFun(false)
            } else {
                eilatSwitch.isChecked = true
                pref.setEilatFun(true)
            }
        }

        // Works like the Eilat switch, and also shows or hides the old meter tile and sets the
        // matching label for the new value.
        hideMeterSwitch.setOnClickListener {
            isOldMeterHided = pref.getHideMeterFun()
            if (isOldMeterHided){
                hideMeterSwitch.isChecked = false
                pref.setHideMeterFun(false)
                findViewById<ConstraintLayout>(R.id.oldMeterCl).visibility = View.VISIBLE
                findViewById<TextView>(R.id.futetMeterTV).text = getString(R.string.futer_meter)
            } else {
                hideMeterSwitch.isChecked = true
                pref.setHideMeterFun(true)
                findViewById<ConstraintLayout>(R.id.oldMeterCl).visibility = View.GONE
                findViewById<TextView>(R.id.futetMeterTV).text = getString(R.string.meter)
            }
        }

        findViewById<ImageView>(R.id.meterSettingIv).setOnClickListener { hideMeterDia.show() }
        close.setOnClickListener { hideMeterDia.dismiss() }

    }

    /**
     * Reads the coupon number once and wires the coupon panel's two buttons. A typed code is
     * accepted only when it equals the positive number stored under Coupon at the database root.
     * Acceptance stores a counter of 500, turns coupon premium on and recomputes premium status.
     */
    fun premiumCouponFun() {
        // checkCoupon is lowered right after the request is sent, and the database callback
        // arrives later, so the nested call made from that callback finds it at 0 and only rebinds
        // the buttons.
        if (checkCoupon > 0) {
            try {
                myRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // A missing or non-numeric value becomes 0, which the activate button
                        // treats as no active coupon.
                        couponFromFirebase = (snapshot.child("Coupon").value.toString().toIntOrNull() ?: 0)
                        // A stored value of 13 ends any coupon in progress: the counter drops to 0
                        // and premium status is recomputed without the coupon.
                        if (couponFromFirebase.toString() == "13") {
                            pref.setCouponCounterFun(0)
                            premiumCoupon = false
                            premiumResultFun()
                        }
                        premiumCouponFun()
                    }

                    override fun onCancelled(error: DatabaseError) {
                        TODO("Not yet implemented")
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
            checkCoupon -= 1
        }
        findViewById<Button>(R.id.activateBtn).setOnClickListener {
            val checkIfTextEmpty = findViewById<EditText>(R.id.couponEt).text
            if (checkIfTextEmpty.isNotEmpty()) {
                // Example: with 4821 stored, typing 4821 activates the coupon; typing 4820, or
                // typing any code while the stored value is 0, only shows the inactive message.
                if (couponFromFirebase > 0) {
                    if (findViewById<EditText>(R.id.couponEt).text.toString() == couponFromFirebase.toString()) {
                        closeKeyboardFun()
                        // couponDateCheck spends one unit of this counter per start-up and flowFun
                        // spends another, so the coupon lasts a bounded number of launches.
                        pref.setCouponCounterFun(500)
                        premiumCoupon = true
                        premiumResultFun()
                        findViewById<EditText>(R.id.couponEt).text.clear()
                        findViewById<ConstraintLayout>(R.id.couponCl).visibility = View.GONE
                        Toast.makeText(this, "הקופון הופעל בהצלחה", Toast.LENGTH_LONG).show()
                    } else Toast.makeText(this, "הקופון אינו פעיל", Toast.LENGTH_LONG)
                        .show()
                } else Toast.makeText(this, "הקופון אינו פעיל", Toast.LENGTH_LONG).show()
            } else Toast.makeText(this, "יש להקליד מספר קופון", Toast.LENGTH_LONG).show()
        }

        findViewById<Button>(R.id.cancelActivateBtn).setOnClickListener {
            closeKeyboardFun()
            findViewById<ConstraintLayout>(R.id.couponCl).visibility = View.GONE
        }
    }

    /**
     * Runs once per onCreate through prefFun. A counter below 1 means the coupon no longer counts;
     * otherwise one unit is spent and coupon premium applies. Example: a stored 500 becomes 499
     * here, and flowFun then writes 498 later in the same onCreate.
     */
    private fun couponDateCheck() {

        findViewById<ConstraintLayout>(R.id.couponCl).visibility = View.GONE
        if (pref.getCouponCounterFun() < 1) {
            premiumCoupon = false
            // premiumResultFun needs billingClient, which getPremiumFromGoogleFun has created just
            // before this in prefFun. The connection is still pending at this point, so only the
            // badge click listeners are attached.
            premiumResultFun()
        } else {
            couponCount = pref.getCouponCounterFun()
            couponCount -= 1
            pref.setCouponCounterFun(couponCount)
            premiumCoupon = true
            premiumResultFun()
        }
    }

    private fun checkGpsPermissionFun() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The result is not used; no permission request is made here
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.
                ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Builds the billing client and connects. Premium status is recomputed only once setup reports
     * OK, because queryPurchases in premiumResultFun needs a ready client. This must run before
     * anything calls premiumResultFun, since billingClient is lateinit.
     */
    private fun getPremiumFromGoogleFun() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    premiumResultFun()
                }
            }

            override fun onBillingServiceDisconnected() {

            }
        })
    }


    /**
     * Recomputes premium from owned subscriptions and the coupon, stores both flags and sets the
     * badge. The first matching case wins, in this order: premium_plus, premium_plus_2021,
     * ad_free, coupon, none. With no match it also calls adsFun. When the client is not ready,
     * only the two click listeners are attached and the stored flags stay as they were.
     */
    private fun premiumResultFun() {
        val intenToPremium = Intent(this, PremiumActivity::class.java)
        intenToPremium.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        findViewById<ImageView>(R.id.getPremiumMemberIv).setOnClickListener {
            try {
                startActivity(intenToPremium)
                overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        findViewById<TextView>(R.id.getPremiumTv).setOnClickListener {
            try {
                startActivity(intenToPremium)
                overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // queryPurchases is the synchronous call of the billing library in use and is asked only
        // for subscriptions, so one-time products are not counted here.
        if (billingClient.isReady) {
            val purchaseResult =
                billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            var sku: MutableList<String> = arrayListOf()
            val result: List<Purchase>? = purchaseResult.purchasesList
            try {
                // A null purchase list throws on !!; the exception is logged and sku stays empty,
                // which leads to the coupon branch or the free branch.
                for (record in result!!) {
                    sku.add(record.sku)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (sku.contains(premiumPlusNameInGoogleConsole)) {
                premiumStatus = true
                pref.setPremiumStatusFun(premiumStatus)
                premiumPlusStatus = true
                pref.setPremiumPlusStatusFun(premiumPlusStatus)
                findViewById<ImageView>(R.id.getPremiumMemberIv).setBackgroundResource(R.drawable.ic_platinum_member)
                findViewById<TextView>(R.id.getPremiumTv).visibility = View.GONE
            } else if (sku.contains(premiumPlusNameInGoogleConsole2021)) {
                premiumStatus = true
                pref.setPremiumStatusFun(premiumStatus)
                premiumPlusStatus = true
                pref.setPremiumPlusStatusFun(premiumPlusStatus)
                findViewById<ImageView>(R.id.getPremiumMemberIv).setBackgroundResource(R.drawable.ic_platinum_member)
                findViewById<TextView>(R.id.getPremiumTv).visibility = View.GONE
            } else if (sku.contains(adFreeNameInGoogleConsole)
                && !sku.contains(premiumPlusNameInGoogleConsole)
                && !sku.contains(premiumPlusNameInGoogleConsole2021)
            ) {
                premiumStatus = true
                pref.setPremiumStatusFun(premiumStatus)
                premiumPlusStatus = false
                pref.setPremiumPlusStatusFun(premiumPlusStatus)
                findViewById<ImageView>(R.id.getPremiumMemberIv).setBackgroundResource(R.drawable.ic_gold_member)
                findViewById<TextView>(R.id.getPremiumTv).visibility = View.GONE
            } else if (premiumCoupon) {
                premiumStatus = true
                pref.setPremiumStatusFun(premiumStatus)
                premiumPlusStatus = true
                pref.setPremiumPlusStatusFun(premiumPlusStatus)
                findViewById<ImageView>(R.id.getPremiumMemberIv)
                    .setBackgroundResource(R.drawable.ic_platinum_member)
                findViewById<TextView>(R.id.getPremiumTv).visibility = View.GONE
            } else {
                premiumStatus = false
                pref.setPremiumStatusFun(premiumStatus)
                premiumPlusStatus = false
                pref.setPremiumPlusStatusFun(premiumPlusStatus)
                // With toOpenActivity empty, adsFun only preloads an ad; if a screen name is still
                // set, it also runs the ad flow for that screen.
                adsFun()
                findViewById<ImageView>(R.id.getPremiumMemberIv)
                    .setBackgroundResource(R.drawable.ic_get_member)
                findViewById<TextView>(R.id.getPremiumTv).visibility = View.VISIBLE
            }
        }
    }

    private fun popupMenuFun() {

        // Each tap dims the screen and builds a fresh PopupMenu. The dismiss listener registered
        // below clears the dim layer, and some items also clear it themselves.
        findViewById<ImageView>(R.id.menuIv).setOnClickListener { v ->
            findViewById<ConstraintLayout>(R.id.bg_dim_cl).visibility = View.VISIBLE
            val popupMenu = PopupMenu(this, v)
            popupMenu.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {

                    R.id.destination_contact_us -> {
                        _click?.start()
                        try {
                            val sub = getString(R.string.connect_us)
                            val intent = Intent(Intent.ACTION_SENDTO)
                            // The address, subject and a one-space body are each URI-encoded into
                            // a mailto link, so only mail apps answer the chooser.
                            intent.data = Uri.parse(
                                "mailto:" +
                                        Uri.encode("contact@mail.example") +
                                        "?subject=" +
                                        Uri.encode(sub) +
                                        "&body=" + Uri.encode(" ")

                            )
                            startActivity(Intent.createChooser(intent, "Send mail..."))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        findViewById<ConstraintLayout>(R.id.bg_dim_cl).visibility = View.GONE

                    } // end contact us
                    R.id.destination_coupon -> {
                        // Shows the coupon panel and reads the coupon again, so a code changed in
                        // the database since start-up is what the activate button compares
                        // against.
                        findViewById<ConstraintLayout>(R.id.couponCl).visibility = View.VISIBLE
                        try {
                            myRef!!.addListenerForSingleValueEvent(object : ValueEventListener {
                                override fun onDataChange(snapshot: DataSnapshot) {
                                    couponFromFirebase = snapshot.child("Coupon").value.toString().toIntOrNull() ?: 0
                                }

                                override fun onCancelled(error: DatabaseError) {
                                }
                            })
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } // end coupon

                    R.id.destination_exit -> {
                        try {
                            _click?.start()
                            finish()   //Запрос на закрытие окна
                            // Finishing this screen and then starting the home intent sends the
                            // user to the launcher.
                            val startMain = Intent(Intent.ACTION_MAIN)
                            startMain.addCategory(Intent.CATEGORY_HOME)
                            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(startMain)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        findViewById<ConstraintLayout>(R.id.bg_dim_cl).visibility = View.GONE

                    } // end exit me

                    R.id.destination_premium -> {
                        // Unlike the other items, this one plays no click sound and sets no slide
                        // transition.
                        val intenToPremium = Intent(this, PremiumActivity::class.java)
                        intenToPremium.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intenToPremium)
                    }

                    R.id.destination_privacy -> {
                        _click?.start()
                        val privacyPolintent =
                            Intent(applicationContext, PrivacyPolicyActivity::class.java)
                        startActivity(privacyPolintent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)

                    } // privacy polycy

                    R.id.destination_share -> {
                        _click?.start()
                        try {
                            val shareIntent = Intent(Intent.ACTION_SEND)
                            shareIntent.type = "text/plain"
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                            shareIntent.putExtra(
                                Intent.EXTRA_TEXT, "\n" +
                                        getString(R.string.intristingApp) + "\n\n" +
                                        "https://play.google.com/store/apps/details?id=com.dorretec.newmeter\n\n"
                            )
                            startActivity(Intent.createChooser(shareIntent, "choose one"))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        findViewById<ConstraintLayout>(R.id.bg_dim_cl).visibility = View.GONE
                    } // share

                    R.id.destination_terms -> {
                        _click?.start()
                        val termsAndConditionsIntent =
                            Intent(applicationContext, TermsConditionsActivity::class.java)
                        startActivity(termsAndConditionsIntent)
                        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)

                    }

                    else -> return@setOnMenuItemClickListener false
                }
                // Returning true marks the item as handled; unknown ids return false from the
                // branch above.
                true
            }
            popupMenu.inflate(R.menu.top_menu)

            // Force the popup to show item icons
            try {
                // Reads the menu's private mPopup helper by reflection and calls its
                // setForceShowIcon(true). If the field or method cannot be found, the exception is
                // logged, and the finally block shows the menu either way.
                val field = PopupMenu::class.java.getDeclaredField("mPopup")
                field.isAccessible = true
                val menuPopupHelper = field.get(popupMenu)
                val setForceIcons = menuPopupHelper.javaClass.getDeclaredMethod(
                    "setForceShowIcon",
                    Boolean::class.javaPrimitiveType
                )
                setForceIcons.invoke(menuPopupHelper, true)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                popupMenu.show()
            }
            // Registered after show, but dismissal only comes from later user input on the main
            // thread, so the dim layer is cleared once the menu closes.
            popupMenu.setOnDismissListener {
                findViewById<ConstraintLayout>(R.id.bg_dim_cl).visibility = View.GONE
            }
        }
    } // end menuFun

    /**
     * Keeps a live listener on the Cities node. Each delivery walks the children and appends every
     * key to cityNameArray and a matching Citys to listOfCitys. The lists are not cleared first,
     * so a second delivery adds the same keys again.
     */
    private fun getCitiesAndTaxiStationDataFromFirebase() {
        database = FirebaseDatabase.getInstance()
        citiesRef = database?.reference?.child("Cities")
        citiesListener = citiesRef?.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    for (childs in snapshot.children) {
                        cityNameArray.add(childs.key.toString())
                        listOfCitys.add(Citys(cityNameArray.last()))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    private fun shareFun() {
        // Sends the app name as subject and a store link as text through a chooser; any exception
        // is swallowed without logging.
        findViewById<ImageView>(R.id.shareIv).setOnClickListener {
            try {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                shareIntent.putExtra(
                    Intent.EXTRA_TEXT, "\n" +
                            getString(R.string.intristingApp) + "\n\n" +
                            "https://play.google.com/store/apps/details?id=com.dorretec.newmeter\n\n"
                )
                startActivity(Intent.createChooser(shareIntent, "choose one"))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Restores saved settings into fields, then runs the setup steps that depend on them, so it
     * must come first in onCreate. Ads are preloaded from the stored flag before billing can
     * confirm it. couponDateCheck runs after getPremiumFromGoogleFun because it calls
     * premiumResultFun, which needs billingClient.
     */
    private fun prefFun() {
        pref = MyPreference(this)
        rateStatus = pref.getRateStatusFun()
        rateCountStatus = pref.getRateCounterFun()
        adCounter = pref.getAdCounterFun()
        _soundStatus = pref.getSoundStatusFun()
        updateCounter = pref.getUpdateCounterFun()
        premiumStatus = pref.getPremiumStatusFun()
        premiumPlusStatus = pref.getPremiumPlusStatusFun()
        if (!premiumStatus) adsFun()
        getPremiumFromGoogleFun()
        couponDateCheck()
        isOldMeterHided = pref.getHideMeterFun()
        isEilat = pref.getEilatFun()
        hideOldMeterAndEilatFun()
    }

    /**
     * Starts loading a new interstitial on every call. The load is asynchronous, so the check
     * below only sees an ad from an earlier load. A ready ad is shown at once; otherwise a loading
     * view covers the screen for 2000 ms, and showAdFun then shows the ad if it has arrived or
     * opens the screen without it. With toOpenActivity empty, nothing is shown.
     */
    private fun adsFun() {
        MobileAds.initialize(this) {}
        var adRequest = AdRequest.Builder().build()
        InterstitialAd.load(this, getString(R.string.adUnitIdInterstitial), adRequest,
            object : InterstitialAdLoadCallback() {

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    println("dd adError?.message")
                    mInterstitialAd = null
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    println("dd Ad was loaded.")
                    mInterstitialAd = interstitialAd
                }
            })
        if (mInterstitialAd != null && toOpenActivity != "") showAdFun()
        else if (mInterstitialAd == null && toOpenActivity != "") {
            findViewById<View>(R.id.loadingIncloude).visibility = View.VISIBLE
            // 2000 ms is the longest the user waits for a new ad before the target screen opens
            // anyway.
            Handler().postDelayed({
                findViewById<View>(R.id.loadingIncloude).visibility = View.GONE
                showAdFun()
            }, 2000)
        }
    }

    /**
     * Shows a ready ad, or opens the target screen directly when there is none. The content
     * callback is attached right after show(), which is early enough because ad events arrive
     * later on the main thread. Closing the ad or failing to show it opens the screen, and showing
     * it clears mInterstitialAd so that ad is not shown again.
     */
    private fun showAdFun() {
        if (mInterstitialAd != null && toOpenActivity != "") mInterstitialAd?.show(this)
        else if (toOpenActivity != "") whatToOpenFuN()

        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                println("dd Ad was dismissed.")
                whatToOpenFuN()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError?) {
                println("dd Ad failed to show.")
                whatToOpenFuN()
            }

            override fun onAdShowedFullScreenContent() {
                println("dd Ad showed fullscreen content.")
                mInterstitialAd = null
            }
        }
    }

    /**
     * Hides the coupon panel, lowers the rating counter by one whatever the name, and maps the
     * stored name to its opener. Example: a counter of 2 becomes 1 here, and the next onCreate
     * then shows the rating dialog if rating is still enabled. An unknown name is reset to empty.
     */
    private fun whatToOpenFuN() {
        findViewById<ConstraintLayout>(R.id.couponCl).visibility = View.GONE
        rateCountStatus -= 1
        pref.setRateCounterFun(rateCountStatus)
        when (toOpenActivity) {
            "newMeter" -> openMeterActivity()
            "oldMeter" -> openOldMeterActivity()
            "explain" -> explainActivityFun()
            "fromTo" -> fromToFun()
            "distAndTime" -> distAndTimeFun()
            "orderTaxi" -> orderTaxiActivity()
            "businessCard" -> businessCardActivityFun()
            "whatsappActivity" -> whatsappActivityFun()
            "openFlowActivity" -> openFlowActivityFun()
            else -> toOpenActivity = ""
        }
    }

    /**
     * Builds the rating dialog and shows it when rating is enabled and the counter is exactly 1.
     * Stars one to three mark the rate as bad and four or five as good, and the rate button
     * appears after any star is tapped. A good rate opens the store page and turns the prompt off
     * for good; a bad one shows a message and restarts the counter at 20.
     */
    private fun appRateFun() {

        var goodRate = false
        rateDialog = Dialog(this)
        rateDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        rateDialog?.setContentView(R.layout.rates_popup)
        rateDialog?.setTitle(getString(R.string.close_app))
        rateDialog?.setCanceledOnTouchOutside(true)
        if ((rateStatus) && (rateCountStatus == 1)) {
            rateDialog?.show()
        } else {
            rateDialog?.dismiss()
        }
        val star1 = rateDialog?.findViewById<ImageView>(R.id.stars1Iv)
        val star2 = rateDialog?.findViewById<ImageView>(R.id.stars2Iv)
        val star3 = rateDialog?.findViewById<ImageView>(R.id.stars3Iv)
        val star4 = rateDialog?.findViewById<ImageView>(R.id.stars4Iv)
        val star5 = rateDialog?.findViewById<ImageView>(R.id.stars5Iv)
        val rateBtn = rateDialog?.findViewById<Button>(R.id.rateBTN)
        rateBtn?.visibility = View.GONE
        // Each star fills itself and every star before it and empties the rest; onRateStarClick in
        // the companion applies the same rule by index.
        star5?.setOnClickListener {
            star1?.setImageResource(R.drawable.ic_star_48)
            star2?.setImageResource(R.drawable.ic_star_48)
            star3?.setImageResource(R.drawable.ic_star_48)
            star4?.setImageResource(R.drawable.ic_star_48)
            star5?.setImageResource(R.drawable.ic_star_48)
            goodRate = true
            rateBtn?.visibility = View.VISIBLE
        }
        star4?.setOnClickListener {
            star1?.setImageResource(R.drawable.ic_star_48)
            star2?.setImageResource(R.drawable.ic_star_48)
            star3?.setImageResource(R.drawable.ic_star_48)
            star4?.setImageResource(R.drawable.ic_star_48)
            star5?.setImageResource(R.drawable.ic_star_border_48)
            goodRate = true
            rateBtn?.visibility = View.VISIBLE
        }
        star3?.setOnClickListener {
            star1?.setImageResource(R.drawable.ic_star_48)
            star2?.setImageResource(R.drawable.ic_star_48)
            star3?.setImageResource(R.drawable.ic_star_48)
            star4?.setImageResource(R.drawable.ic_star_border_48)
            star5?.setImageResource(R.drawable.ic_star_border_48)
            goodRate = false
            rateBtn?.visibility = View.VISIBLE
        }
        star2?.setOnClickListener {
            star1?.setImageResource(R.drawable.ic_star_48)
            star2?.setImageResource(R.drawable.ic_star_48)
            star3?.setImageResource(R.drawable.ic_star_border_48)
            star4?.setImageResource(R.drawable.ic_star_border_48)
            star5?.setImageResource(R.drawable.ic_star_border_48)
            goodRate = false
            rateBtn?.visibility = View.VISIBLE
        }
        star1?.setOnClickListener {
            star1?.setImageResource(R.drawable.ic_star_48)
            star2?.setImageResource(R.drawable.ic_star_border_48)
            star3?.setImageResource(R.drawable.ic_star_border_48)
            star4?.setImageResource(R.drawable.ic_star_border_48)
            star5?.setImageResource(R.drawable.ic_star_border_48)
            goodRate = false
            rateBtn?.visibility = View.VISIBLE
        }

        rateBtn?.setOnClickListener {
            if (goodRate) {
                val appPackageName = packageName // getPackageName() from Context or Activity object
                // The market scheme is handled by the store app; when no app handles it,
                // ActivityNotFoundException leads to the web store page instead.
                try {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")
                        )
                    )
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                        )
                    )
                }
                rateDialog?.dismiss()
                rateStatus = false
                pref.setRateStatusFun(rateStatus)
            } else {
                // A bad rate keeps the prompt enabled and restarts the countdown, so the dialog
                // returns after another 19 screens opened through the ad path.
                Toast.makeText(
                    applicationContext,
                    getString(R.string.bad_rate_message), Toast.LENGTH_SHORT
                ).show()
                rateDialog?.dismiss()
                rateStatus = true
                pref.setRateStatusFun(rateStatus)
                rateCountStatus = 20
                pref.setRateCounterFun(rateCountStatus)
            }
        }

    } // appRateFun end

    /**
     * Rebuilds both players for the current setting and sets the sound icon. A tap flips and saves
     * the setting and then calls this method again, which releases the old players, builds new
     * ones and attaches the listener afresh.
     */
    private fun soundFun() {

        _click?.release()
        _errorMideaPlayer?.release()
        if (_soundStatus) {
            // MediaPlayer.create returns null when it fails, and the ?. calls on the players allow
            // for that.
            _click = MediaPlayer.create(this, R.raw.click)
            _errorMideaPlayer = MediaPlayer.create(this, R.raw.error)
            findViewById<ImageView>(R.id.soundIv).setImageResource(R.drawable.ic_sound_on_24dp)
            findViewById<ImageView>(R.id.soundIv).alpha = 1.0f
        } else {
            _click = MediaPlayer.create(this, R.raw.no_sound)
            _errorMideaPlayer = MediaPlayer.create(this, R.raw.no_sound)
            findViewById<ImageView>(R.id.soundIv).setImageResource(R.drawable.ic_sound_off_24)
            findViewById<ImageView>(R.id.soundIv).alpha = 0.5f
        }
        findViewById<ImageView>(R.id.soundIv).setOnClickListener {
            if (_soundStatus) {
                _soundStatus = false
                pref.setSoundStatusFun(_soundStatus)
                findViewById<ImageView>(R.id.soundIv).setImageResource(R.drawable.ic_sound_off_24)
                findViewById<ImageView>(R.id.soundIv).alpha = 0.5f
                soundFun()
            } else {
                _soundStatus = true
                pref.setSoundStatusFun(_soundStatus)
                findViewById<ImageView>(R.id.soundIv).setImageResource(R.drawable.ic_sound_on_24dp)
                findViewById<ImageView>(R.id.soundIv).alpha = 1.0f
                soundFun()
            }
        }
    } // soundFun end

    /**
     * Sets myRef to the database root, logs a select_content analytics event, signs in and starts
     * the coupon read. name is still null at this point, because only the taxi form sets it.
     */
    private fun dataBase() {
        firebaseDatabase = FirebaseDatabase.getInstance()
        myRef = firebaseDatabase!!.reference
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image")
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        authFun()
        premiumCouponFun()
    }

    /**
     * Number of version events still to skip before the update dialog shows again; cancelling the
     * dialog sets it to 5.
     */
    private var updateCounter = 0
    /**
     * Last coupon number read from the database, written by both coupon reads; 0 when the value is
     * absent or not a number.
     */
    var couponFromFirebase = 0
    /**
     * Keeps live listeners on the messageForUser node and on the root, and wires the store
     * buttons. The root listener fires on any change under the root and compares the installed
     * versionName with Version each time. The update dialog it may show is created further down,
     * which is early enough because the callbacks arrive after this method returns.
     */
    private fun checkUpdate() {
        try {
            messageForUserFromFirebaseRef =
                firebaseDatabase!!.getReference("messageForUser")
            messageForUserListener = messageForUserFromFirebaseRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // If the node is absent, the value is null and toString gives the text null,
                    // which is then displayed as the message.
                    messageForUser = snapshot.value.toString()
                    findViewById<TextView>(R.id.messageTv).text = messageForUser

                }

                override fun onCancelled(error: DatabaseError) {
                }

            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val packageInfo: PackageInfo = applicationContext.packageManager
                .getPackageInfo(packageName, 0)
            // versionName must be a whole number for the comparisons below; anything else, such as
            // 1.2, throws inside their try blocks, and then neither the message bar nor the dialog
            // changes.
            currentVersionNumber = packageInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            versionListener = myRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    versionFromFirebass = snapshot.child("Version").value.toString()
                    requiredUpdate = snapshot.child("RequiredUpdate").value.toString()
                    try {
                        // Example: installed 14 and database 15 show the message bar; with
                        // updateCounter 0 the dialog opens, and with 3 the counter drops to 2 and
                        // the dialog stays closed.
                        if (currentVersionNumber!!.toInt() < versionFromFirebass!!.toInt()) {
                            findViewById<ConstraintLayout>(R.id.messageCl).visibility =
                                View.VISIBLE
                            if (updateCounter == 0) updateDialog?.show()
                            else if (updateCounter > 0) {
                                updateCounter--
                                pref.setUpdateCounterFun(updateCounter)
                            }
                        } else {
                            findViewById<ConstraintLayout>(R.id.messageCl).visibility = View.GONE
                            updateDialog?.cancel()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    try {
                        // The blocking view needs both the required flag and an older installed
                        // version; a newer or equal install hides it even when the flag is true.
                        if (requiredUpdate == "true" && currentVersionNumber!!.toInt() < versionFromFirebass!!.toInt()) {
                            findViewById<View>(R.id.requiredUpdateInclude).visibility = View.VISIBLE
                        } else findViewById<View>(R.id.requiredUpdateInclude).visibility = View.GONE
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

        findViewById<Button>(R.id.requiredUpdateBtn).setOnClickListener {
            val appPackageName = packageName // getPackageName() from Context or Activity object
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        } // end requiredUpdateBtn

        // Taps outside the dialog do not close it, so it stays until one of its buttons is used.
        updateDialog = Dialog(this)
        updateDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        updateDialog?.setContentView(R.layout.updat_popup)
        updateDialog?.setTitle("New Version")
        updateDialog?.setCanceledOnTouchOutside(false)
        val updateBTN: Button? = updateDialog?.findViewById(R.id.updateBTN)
        val cancelUpdateBTN: Button? = updateDialog?.findViewById(R.id.cancelUpdateBTN)

        updateBTN?.setOnClickListener(View.OnClickListener {
            val appPackageName = packageName // getPackageName() from Context or Activity object
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }) // end updateBTN

        // Cancelling hides the dialog for the next 5 version events under the root.
        cancelUpdateBTN?.setOnClickListener(View.OnClickListener {
            updateDialog?.cancel()
            updateCounter = 5
            pref.setUpdateCounterFun(updateCounter)
        }) // end cancelUpdateBTN

        // The message bar's own update button goes to the store without touching the skip counter.
        findViewById<Button>(R.id.updateBtn).setOnClickListener(View.OnClickListener {
            val appPackageName = packageName // getPackageName() from Context or Activity object
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (anfe: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }) // end update message btn

    }

    /**
     * Signs in anonymously on every start, calling updateUI first with the current user and later
     * with the sign-in result. It also sets firebaseDatabase and myRef again, to the same instance
     * and root that dataBase has just set.
     */
    private fun authFun() {
        try {
            mAuth = FirebaseAuth.getInstance()
            val currentUser = mAuth!!.getCurrentUser()
            updateUI(currentUser)
            mAuth!!.signInAnonymously().addOnCompleteListener(
                this
            ) { task ->
                if (task.isSuccessful) {
                    // Sign in success, update UI with the signed-in user's information
                    val user: FirebaseUser? = mAuth!!.getCurrentUser()
                    updateUI(user)
                } else {
                    updateUI(null)
                }
            }
            firebaseDatabase = FirebaseDatabase.getInstance()
            myRef = firebaseDatabase!!.reference
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Has no body, so sign-in results do not change anything on screen.
     */
    private fun updateUI(user: FirebaseUser?) {

    }

    private fun oldStartMeterFun() {
        // Same gate as the other tiles: without premium, the target name is stored and the ad flow
        // opens the screen later; with premium, it opens at once.
        findViewById<ConstraintLayout>(R.id.oldMeterCl).setOnClickListener {
            if (!premiumStatus) {
                toOpenActivity = "oldMeter"
                adsFun()
            } else openOldMeterActivity()
        }
    }

    private fun openOldMeterActivity() {
        // Also reached from whatToOpenFuN for the name oldMeter; the slide-in transition matches
        // the other openers.
        val oldmIntent = Intent(applicationContext, OldMeterActivity::class.java)
        oldmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(oldmIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    /**
     * Sent as the oldMeterExplan extra; nothing in this class changes it, so the extra is false.
     */
    private var oldMeterExplan = false
    private fun explainFun() {
        findViewById<ConstraintLayout>(R.id.explainCl).setOnClickListener {
            if (!premiumStatus) {
                toOpenActivity = "explain"
                adsFun()
            } else explainActivityFun()
        }
    }

    private fun explainActivityFun() {
        val explainIntent = Intent(applicationContext, ExplanFareActivity::class.java)
        explainIntent.putExtra("oldMeterExplan", oldMeterExplan)
        explainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(explainIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    private fun startMeterFun() {
        findViewById<ConstraintLayout>(R.id.futetMeterCl).setOnClickListener {
            if (!premiumStatus) {
                // The name newMeter must match the whatToOpenFuN case that calls
                // openMeterActivity, or the ad would close without opening anything.
                toOpenActivity = "newMeter"
                adsFun()
            } else openMeterActivity()
        }
    }

    private fun openMeterActivity(){
        val startNewMeterIntent = Intent(applicationContext, TaxiMeterActivity::class.java)
        startNewMeterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(startNewMeterIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    private fun fromToActivity() {
        findViewById<ConstraintLayout>(R.id.fromToCl).setOnClickListener {
            if (!premiumStatus) {
                // The name fromTo leads whatToOpenFuN to fromToFun, which opens PlacesActivity.
                toOpenActivity = "fromTo"
                adsFun()
            } else fromToFun()
        }
    }

    private fun fromToFun() {
        val fromToIntent = Intent(applicationContext, PlacesActivity::class.java)
        fromToIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(fromToIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    private fun byDistAndTimeFun() {
        findViewById<ConstraintLayout>(R.id.distAndTimeCl).setOnClickListener {
            if (!premiumStatus) {
                // The name distAndTime leads whatToOpenFuN to distAndTimeFun.
                toOpenActivity = "distAndTime"
                adsFun()
            } else distAndTimeFun()
        }
    }

    private fun distAndTimeFun() {
        val distAndTimeIntent = Intent(applicationContext, DistAndTimeActivity::class.java)
        distAndTimeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(distAndTimeIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    private fun orderTaxiFun() {
        findViewById<ConstraintLayout>(R.id.orderTaxiCl).setOnClickListener {
            if (!premiumStatus) {
                // The name orderTaxi leads whatToOpenFuN to orderTaxiActivity.
                toOpenActivity = "orderTaxi"
                adsFun()
            } else orderTaxiActivity()
        }
    }

    private fun orderTaxiActivity() {
        val orderTaxiIntent = Intent(applicationContext, OrderTaxiActivity::class.java)
        orderTaxiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(orderTaxiIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    private fun businessCardFun() {
        findViewById<ConstraintLayout>(R.id.businessCardCl).setOnClickListener {
            if (!premiumStatus) {
                // The name businessCard leads whatToOpenFuN to businessCardActivityFun, which
                // opens BusinessCardActivity.
                toOpenActivity = "businessCard"
                adsFun()
            } else businessCardActivityFun()
        }
    }

    private fun businessCardActivityFun() {
        val orderTaxiIntent = Intent(applicationContext, BusinessCardActivity::class.java)
        orderTaxiIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(orderTaxiIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    /**
     * The taxi driver tile swaps the main panels for a sign-up form. Sending checks that name,
     * area and phone are all filled, and only then opens a mail chooser with the three values in
     * the body. This tile opens no other screen, so it never goes through the ad gate.
     */
    private fun taxiDriverFun() {
        findViewById<TableLayout>(R.id.taxi_add_TL).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.taxiDriverCl).setOnClickListener {
            // Players are rebuilt before each click sound, here and in the other handlers below.
            soundsFun()
            _click?.start()
            findViewById<TableLayout>(R.id.taxi_add_TL).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.meterCl).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.platinum_cL).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.price_check_cL).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.flowMainCl).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.couponCl).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.meterCl)?.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.slide_out_right
                )
            )
            findViewById<ConstraintLayout>(R.id.platinum_cL)?.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.slide_out_right
                )
            )
            findViewById<ConstraintLayout>(R.id.price_check_cL)?.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.slide_out_right
                )
            )
            findViewById<ConstraintLayout>(R.id.flowMainCl)?.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.slide_out_right
                )
            )
            findViewById<TableLayout>(R.id.taxi_add_TL)?.startAnimation(
                AnimationUtils.loadAnimation(
                    this,
                    R.anim.top_to_bottom
                )
            )
        }

        findViewById<Button>(R.id.send_email_bt).setOnClickListener {

            name = findViewById<EditText>(R.id.nameEditText).text.toString()
            area = findViewById<EditText>(R.id.areaEditText).text.toString()
            phoneNum = findViewById<EditText>(R.id.numberEditText).text.toString()

            // Each field is checked on its own, so every empty field shakes and turns its label
            // red in one pass, not just the first one.
            var check1 = false
            var check2 = false
            var check3 = false

            if (findViewById<EditText>(R.id.nameEditText).text.toString().isNotEmpty()) {
                findViewById<TextView>(R.id.nameTextView).setTextColor(
                    getColor(
                        R.color.colorBlack
                    )
                )
                check1 = true
            } else {
                findViewById<TableRow>(R.id.taxi_name_TableRow)?.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.shake)
                )
                findViewById<TextView>(R.id.nameTextView).setTextColor(getColor(R.color.colorRed))
                check1 = false
            }

            if (findViewById<EditText>(R.id.areaEditText).text.toString().isNotEmpty()) {
                check2 = true
                findViewById<TextView>(R.id.areaTextView).setTextColor(getColor(R.color.colorBlack))
            } else {
                findViewById<TableRow>(R.id.taxi_area_TableRow)?.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.shake)
                )
                findViewById<TextView>(R.id.areaTextView).setTextColor(getColor(R.color.colorRed))
                check2 = false
            }

            if (findViewById<EditText>(R.id.numberEditText).text.toString().isNotEmpty()) {
                check3 = true
                findViewById<TextView>(R.id.numberTextView).setTextColor(getColor(R.color.colorBlack))
            } else {
                findViewById<TableRow>(R.id.taxi_number_TableRow)?.startAnimation(
                    AnimationUtils.loadAnimation(this, R.anim.shake)
                )
                findViewById<TextView>(R.id.numberTextView).setTextColor(getColor(R.color.colorRed))
                check3 = false
            }

            if (check1 && check2 && check3) {
                try {
                    soundsFun()
                    _click?.start()
                    // name area number
                    val taxiDriverSubject = getString(R.string.taxi_driver_subject)
                    val company_name = getString(R.string.taxi_com_name)
                    val area_name = getString(R.string.taxi_com_area)
                    val num_name = getString(R.string.taxi_phone_num)
                    val intent = Intent(Intent.ACTION_SENDTO)
                    // The body lists the three labels from resources, each followed by the value
                    // the user typed, separated by blank lines.
                    intent.data = Uri.parse(
                        "mailto:" +
                                Uri.encode("contact@mail.example") + "?subject=" +
                                Uri.encode(taxiDriverSubject) + "&body=" + Uri.encode(
                            company_name + " " + name +
                                    " \n\n " + area_name + " " + area + " \n\n " +
                                    num_name + " " + phoneNum + " "
                        )
                    )
                    startActivity(Intent.createChooser(intent, "Send mail..."))
                    // The form is cleared and closed only after the chooser has started; if
                    // starting it throws, the empty catch leaves the form open with its input.
                    clearAndCloseTaxiAddFun()
                } catch (e: Exception) {
                }
            } else {
                soundsFun()
                // Any empty field plays the error sound instead of sending.
                _errorMideaPlayer?.start()
            }
        }

        findViewById<Button>(R.id.close_addTaxi_bt).setOnClickListener {
            soundsFun()
            _click?.start()
            clearAndCloseTaxiAddFun()
        }

    }

    private fun whatsappPlusFun() {
        // The name whatsappActivity leads whatToOpenFuN to whatsappActivityFun.
        findViewById<ConstraintLayout>(R.id.whatsappCl).setOnClickListener {
            if (!premiumStatus) {
                toOpenActivity = "whatsappActivity"
                adsFun()
            } else whatsappActivityFun()
        }
    }

    private fun whatsappActivityFun() {
        val whatsappIntent = Intent(applicationContext, WhatsappPlusActivity::class.java)
        whatsappIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(whatsappIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    /**
     * Also spends one unit of the coupon counter on each start, after couponDateCheck: it writes
     * couponCount minus 1. With no coupon, couponCount is still 0 here, so -1 is stored, which
     * couponDateCheck still treats as expired.
     */
    private fun flowFun() {
        couponCount -= 1
        pref.setCouponCounterFun(couponCount)
        findViewById<ConstraintLayout>(R.id.flowMainCl).setOnClickListener {
            if (!premiumStatus) {
                // The name openFlowActivity leads whatToOpenFuN to openFlowActivityFun.
                toOpenActivity = "openFlowActivity"
                adsFun()
            } else openFlowActivityFun()
        }
    }

    private fun openFlowActivityFun() {
        val flowIntent = Intent(this, FlowActivity::class.java)
        flowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(flowIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.empty)
    }

    /**
     * Undoes the taxi driver form: empties the fields, brings the four main panels back with a
     * slide-in, and resets the labels that validation may have turned red.
     */
    private fun clearAndCloseTaxiAddFun() {
        closeKeyboardFun()
        findViewById<EditText>(R.id.nameEditText).text.clear()
        findViewById<EditText>(R.id.areaEditText).text.clear()
        findViewById<EditText>(R.id.numberEditText).text.clear()
        findViewById<TableLayout>(R.id.taxi_add_TL).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.platinum_cL).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.price_check_cL).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.meterCl).visibility = View.VISIBLE
        findViewById<ConstraintLayout>(R.id.flowMainCl).visibility = View.VISIBLE
        findViewById<TableLayout>(R.id.taxi_add_TL)?.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.up_to_down
            )
        )
        findViewById<ConstraintLayout>(R.id.meterCl)?.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.slide_in_right
            )
        )
        findViewById<ConstraintLayout>(R.id.platinum_cL)?.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.slide_in_right
            )
        )
        findViewById<ConstraintLayout>(R.id.price_check_cL)?.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.slide_in_right
            )
        )
        findViewById<ConstraintLayout>(R.id.flowMainCl)?.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.slide_in_right
            )
        )
        findViewById<TextView>(R.id.nameTextView).setTextColor(getColor(R.color.colorBlack))
        findViewById<TextView>(R.id.areaTextView).setTextColor(getColor(R.color.colorBlack))
        findViewById<TextView>(R.id.numberTextView).setTextColor(getColor(R.color.colorBlack))
    }

    /**
     * Called before the coupon panel and the taxi form close, so the keyboard does not stay open
     * over the menu.
     */
    private fun closeKeyboardFun() {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            this.currentFocus?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
        )
    }

    private fun animationFun() {
        // Starts the share icon's rotation animation once, when the screen is created.
        findViewById<ImageView>(R.id.shareIv)?.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.rottion_other_side
            )
        )
    }

    /**
     * Back first closes the taxi form if it is open; otherwise it shows the exit dialog built by
     * exitApp. The default back handling is never called, so this screen only closes through that
     * dialog or the menu.
     */
    override fun onBackPressed() {
        soundsFun()
        _click?.start()
        if (findViewById<TableLayout>(R.id.taxi_add_TL).visibility == View.VISIBLE) {
            clearAndCloseTaxiAddFun()
        } else {
            exitDialog?.show()
        }
    } // end onBackPressed

    /**
     * Removes the three live database listeners so they stop updating this screen's views after it
     * is gone, then frees both players. The single-value reads need no removal.
     */
    override fun onDestroy() {
        messageForUserListener?.let { messageForUserFromFirebaseRef?.removeEventListener(it) }
        versionListener?.let { myRef?.removeEventListener(it) }
        citiesListener?.let { citiesRef?.removeEventListener(it) }
        _click?.release()
        _errorMideaPlayer?.release()
        super.onDestroy()
    }

    /**
     * Same player rebuild as soundFun, without touching the icon or the listener; it is called
     * before each sound.
     */
    private fun soundsFun() {
        _click?.release()
        _errorMideaPlayer?.release()
        if (_soundStatus) {
            _errorMideaPlayer = MediaPlayer.create(this, R.raw.error)
            _click = MediaPlayer.create(this, R.raw.click)
        } else {
            _errorMideaPlayer = MediaPlayer.create(this, R.raw.no_sound)
            _click = MediaPlayer.create(this, R.raw.no_sound)
        }
    } // end soundsFun

    /**
     * Builds the exit dialog once; onBackPressed shows it. Confirming calls finishAffinity, which
     * finishes this activity and those below it in the same task.
     */
    private fun exitApp() {
        exitDialog = Dialog(this)
        exitDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        exitDialog?.setContentView(R.layout.exit)
        exitDialog?.setTitle(getString(R.string.close_app))
        exitDialog?.setCanceledOnTouchOutside(true)
        val yesExit: Button? = exitDialog?.findViewById(R.id.yesExitBTN)
        val cancelExit: Button? = exitDialog?.findViewById(R.id.cancelExitBTN)
        yesExit?.setOnClickListener {
            exitDialog?.dismiss()
            finishAffinity()
        }
        cancelExit?.setOnClickListener {
            exitDialog?.dismiss()
        }
    }

    /**
     * Has no body, so a purchase reported while this screen listens changes the badge only when
     * premiumResultFun next runs.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    }

    companion object {
        // The rating dialog's star rule: the stars up to the clicked one fill, from 4 stars the rate is good.
        fun onRateStarClick(star1: ImageView, star2: ImageView, star3: ImageView, star4: ImageView, star5: ImageView,
                        goodRate: Ref.BooleanRef, rateBtn: Button, view: View) {
            val stars = listOf(star1, star2, star3, star4, star5)
            // indexOf compares by equality, so view must be one of the five stars; any other view
            // gives -1, which empties every star and marks the rate as bad.
            val clicked = stars.indexOf(view)
            stars.forEachIndexed { i, star ->
                star.setImageResource(if (i <= clicked) R.drawable.ic_star_48 else R.drawable.ic_star_border_48)
            }
            // Example: a tap on star4 gives index 3, fills stars one to four and sets goodRate to
            // true; a tap on star3 gives index 2 and sets it to false.
            goodRate.element = clicked >= 3
            rateBtn.visibility = View.VISIBLE
        }
    }
}
