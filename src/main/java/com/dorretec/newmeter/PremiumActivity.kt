/*
 * Shows the subscription screen and keeps the user's membership tier in sync with Google Play
 * Billing. It loads cached membership flags from MyPreference, reads sale texts and subscription
 * product ids from the Firebase Realtime Database root, then connects billing to query active
 * subscriptions and product details. loadAllSKUs picks a tier from the active subscription ids,
 * writes both flags back to preferences, toggles the member and sale panels, and binds the upgrade
 * buttons to billing flows. New purchases arrive through onPurchasesUpdated, which acknowledges
 * each one and then updates the same flags and views. The manage and cancel buttons open the Play
 * subscriptions page with request code 999, and returning from it restarts this activity so the
 * state is read again.
 */
package com.dorretec.newmeter

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import kotlinx.android.synthetic.main.activity_premium.*

class PremiumActivity : AppCompatActivity(), PurchasesUpdatedListener {


    // Holds the text of the database's saleTrueOrFalse child. saleFun shows the sale messages only
    // when this equals "true", so the default keeps them hidden until the read completes.
    private var saleFromFirebase = "false"
    private var premiumMessageFromFirebase: String? = null
    private var premiumPlusMessageFromFirebase: String? = null
    // Set from the auto-renew flag of active subscriptions in loadAllSKUs and set to true by an
    // acknowledged ad-free purchase. When it is true alongside a platinum tier, the panel for
    // cancelling the ad-free subscription is shown.
    private var hadAdFreeMember=false

    // Both flags start false and are overwritten from preferences in firebaseAndPreferenceFUN,
    // then again from live billing results. Each later change is written back through pref.
    private var premiumStatus = false
    private var premiumPlusStatus = false
    private lateinit var pref: MyPreference


    // Product ids for the three subscriptions. These defaults go into skuList when premiumFun
    // runs. The database read may replace them afterwards, and the comparisons in loadAllSKUs and
    // handelPurchaseFun use whatever the fields hold at that moment.
    private var adFreeNameInGoogleConsole  = "ad_free"
    private var premiumPlusNameInGoogleConsole  = "premium_plus"
    private var premiumPlusNameInGoogleConsole2021  = "premium_plus_2021"
    // Ids sent to the product-details query. premiumFun appends to this list rather than replacing
    // it, so each call adds the three ids again.
    private val skuList = ArrayList<String>()
    private lateinit var billingClient: BillingClient

    private lateinit var firebaseDatabase: FirebaseDatabase
    private lateinit var myRef: DatabaseReference


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)

        firebaseAndPreferenceFUN()

        // Staggered entrance: the right_to_left variants slide the top panels in, and the two sale
        // panels rise from the bottom.
        val topAnim : Animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left)
        adFreeCl.startAnimation(topAnim)
        val topAnim2 : Animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left_2)
        premiumCl.startAnimation(topAnim2)
        val topAnim3 : Animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left_3)
        googleCl.startAnimation(topAnim3)
        val topAnim4 : Animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left_3)
        flowCl.startAnimation(topAnim4)
        val topAnim5 : Animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left_3)
        cancelCl.startAnimation(topAnim5)


        val bottomAnim : Animation = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top)
        salePremiumCl.startAnimation(bottomAnim)
        
        val bottomAnim2 : Animation = AnimationUtils.loadAnimation(this, R.anim.bottom_to_top)
        salePremiumPlusCl.startAnimation(bottomAnim2)




    }

    // pref must be created before the two status reads below. getSaleMessageFromFirebaseFun starts
    // billing itself, so both the database read and the billing connection are opened from here.
    private fun firebaseAndPreferenceFUN() {
        //firebase
        firebaseDatabase = FirebaseDatabase.getInstance()
        myRef = firebaseDatabase.reference
        //preference
        pref = MyPreference(this)
        // The !! throws if the preference getter returns null.
        premiumStatus = pref.getPremiumStatusFun()!!
        premiumPlusStatus = pref.getPremiumPlusStatusFun()!!
        getSaleMessageFromFirebaseFun()
        manageSubsFun()
    }

    // Builds the billing client with this activity as the purchase listener, then connects. Only a
    // successful setup goes on to loadAllSKUs. A disconnect is ignored, so nothing reconnects
    // until the activity is created again.
    private fun premiumFun() {


        skuList.add(adFreeNameInGoogleConsole)
        skuList.add(premiumPlusNameInGoogleConsole)
        skuList.add(premiumPlusNameInGoogleConsole2021)




        billingClient = BillingClient
                .newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadAllSKUs()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    // Does nothing unless the client is ready. Otherwise it collects the ids of active
    // subscriptions from the cached purchase list, picks a tier from them, then requests product
    // details to wire the upgrade buttons.
    private fun loadAllSKUs() = if (billingClient.isReady) {
        val listsSkus =ArrayList<String>()
        val activePurchase: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        // The !! throws if the result holds no list.
        for (activePurchaseValue: Purchase in activePurchase.purchasesList!!) {
            listsSkus.add(activePurchaseValue.sku)

//auto renew check
            if (listsSkus.contains(adFreeNameInGoogleConsole)){
                hadAdFreeMember= listsSkus.contains(adFreeNameInGoogleConsole) == activePurchaseValue.isAutoRenewing
            }

        }


        // Tiers are checked in order: premium_plus, then premium_plus_2021, then ad_free alone,
        // otherwise none. A user holding both ad_free and premium_plus_2021 lands in the second
        // branch, so both flags become true and both sale panels are hidden.
        if (listsSkus.contains(premiumPlusNameInGoogleConsole)) {
            premiumStatus = true
            pref.setPremiumStatusFun(premiumStatus)
            premiumPlusStatus = true
            pref.setPremiumPlusStatusFun(premiumPlusStatus)
            salePremiumCl.visibility = View.GONE
            salePremiumPlusCl.visibility = View.GONE
            memberIv.setImageResource(R.drawable.ic_platinum_member)
            memberCl.visibility = View.VISIBLE
            memberInfTv.text = "\" מנוי פלטינום\""
            if (hadAdFreeMember){
                cancelAdFreeMemberCl.visibility = View.VISIBLE
            }else{
                cancelAdFreeMemberCl.visibility = View.GONE
            }
        }else if (listsSkus.contains(premiumPlusNameInGoogleConsole2021)) {
            premiumStatus = true
            pref.setPremiumStatusFun(premiumStatus)
            premiumPlusStatus = true
            pref.setPremiumPlusStatusFun(premiumPlusStatus)
            salePremiumCl.visibility = View.GONE
            salePremiumPlusCl.visibility = View.GONE
            memberIv.setImageResource(R.drawable.ic_platinum_member)
            memberCl.visibility = View.VISIBLE
            memberInfTv.text = "\" מנוי פלטינום\""
            if (hadAdFreeMember){
                cancelAdFreeMemberCl.visibility = View.VISIBLE
            }else{
                cancelAdFreeMemberCl.visibility = View.GONE
            }
        }
        else if (listsSkus.contains(adFreeNameInGoogleConsole)&&!listsSkus.contains(premiumPlusNameInGoogleConsole)&&!listsSkus.contains(premiumPlusNameInGoogleConsole2021)) {
            premiumStatus = true
            pref.setPremiumStatusFun(premiumStatus)
            premiumPlusStatus = false
            pref.setPremiumPlusStatusFun(premiumPlusStatus)
            memberCl.visibility = View.VISIBLE
            memberInfTv.text = "מנוי זהב \" שימוש ללא פרסומות\" "
            salePremiumCl.visibility = View.GONE
            salePremiumPlusCl.visibility = View.VISIBLE
            hadAdFreeMember = true
            }
        else {
            premiumStatus = false
            pref.setPremiumStatusFun(premiumStatus)
            premiumPlusStatus = false
            pref.setPremiumPlusStatusFun(premiumPlusStatus)
            salePremiumCl.visibility = View.VISIBLE
            salePremiumIv.visibility=View.VISIBLE
            memberCl.visibility = View.GONE
            hadAdFreeMember = false
        }

        // Runs after the tier is chosen, whichever branch was taken.
        val params = SkuDetailsParams
                .newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build()
        billingClient.querySkuDetailsAsync(params,
                SkuDetailsResponseListener { billingResult, skuDetailsList ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        // The !! throws if an OK response carries no list.
                        if (skuDetailsList!!.isNotEmpty()) {
                            for (skuDetails in skuDetailsList) {

                                // Only the 2021 platinum id and the ad_free id get a button. Until
                                // this callback runs, neither upgrade button has a listener from
                                // this class.
                                if (skuDetails.sku == premiumPlusNameInGoogleConsole2021){
                                    upgradePremiumPlusBtn.setOnClickListener {
                                        val flowParams = BillingFlowParams
                                                .newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build()
                                        billingClient.launchBillingFlow(this, flowParams)
                                    }
                                } else if (skuDetails.sku == adFreeNameInGoogleConsole) {
                                    upgradeAdsFreeBtn.setOnClickListener {
                                        val flowParams = BillingFlowParams
                                                .newBuilder()
                                                .setSkuDetails(skuDetails)
                                                .build()
                                        billingClient.launchBillingFlow(this, flowParams)
                                    }
                                }
                            }
                        }
                    }
                })
    } else {
    }

    // Billing calls this with the results of flows started by the upgrade buttons. Only an OK code
    // with a list reaches handelPurchaseFun. ITEM_ALREADY_OWNED is ignored and USER_CANCELED shows
    // a toast; any other code falls through the when with no action.
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                for (purchase in purchases) {
                    handelPurchaseFun(purchase)
                }
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> { }
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                Toast.makeText(this, "העסקה לא הושלמה, לא תחויב בשום סכום ", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Three separate checks, one per product id, each acting only on purchases not yet
    // acknowledged. Flags, preferences and views change only inside the acknowledgement callback,
    // and only when it reports OK. The 2021 platinum and ad-free paths also start MainActivity in
    // a new task; the premium_plus path does not.
    private fun handelPurchaseFun(purchase: Purchase) {
        if (purchase.sku == premiumPlusNameInGoogleConsole && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    premiumStatus = true
                    pref.setPremiumStatusFun(premiumStatus)
                    premiumPlusStatus = true
                    pref.setPremiumPlusStatusFun(premiumPlusStatus)
                    salePremiumCl.visibility = View.GONE
                    salePremiumPlusCl.visibility = View.GONE
                    memberIv.setImageResource(R.drawable.ic_platinum_member)
                    memberCl.visibility = View.VISIBLE
                    memberInfTv.text = "\" מנוי פלטינום\""
                    val toast = Toast.makeText(this, "מזל טוב, מעכשיו את משתמש פלטינום", Toast.LENGTH_LONG)
                    toast.show()
                    // The ad-free cancel panel is shown here only if the user already held
                    // ad_free. This path never hides it.
                    if (hadAdFreeMember){
                        cancelAdFreeMemberCl.visibility = View.VISIBLE
                    }

                }
            }
        }

        if (purchase.sku == premiumPlusNameInGoogleConsole2021 && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    premiumStatus = true
                    pref.setPremiumStatusFun(premiumStatus)
                    premiumPlusStatus = true
                    pref.setPremiumPlusStatusFun(premiumPlusStatus)
                    salePremiumCl.visibility = View.GONE
                    salePremiumPlusCl.visibility = View.GONE
                    memberIv.setImageResource(R.drawable.ic_platinum_member)
                    memberCl.visibility = View.VISIBLE
                    memberInfTv.text = "\" מנוי פלטינום\""
                    val toast = Toast.makeText(this, "מזל טוב, מעכשיו את משתמש פלטינום", Toast.LENGTH_LONG)
                    toast.show()
                    // The flag is added and the activity started inside the try, so a failure to
                    // start MainActivity is only logged.
                    val intent = Intent(this, MainActivity::class.java)
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this.startActivity(intent)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    if (hadAdFreeMember){
                        cancelAdFreeMemberCl.visibility = View.VISIBLE
                    }
                }
            }
        }



        if (purchase.sku == adFreeNameInGoogleConsole && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // premiumPlusStatus is left as it was, so an ad-free purchase does not clear a
                    // platinum flag.
                    hadAdFreeMember=true
                    premiumStatus = true
                    pref.setPremiumStatusFun(premiumStatus)
                    salePremiumCl.visibility = View.GONE
                    memberCl.visibility = View.VISIBLE
                    memberInfTv.text = "מנוי זהב \" שימוש ללא פרסומות\" "
                    val toast = Toast.makeText(this, "מזל טוב, מעכשיו את משתמש זהב", Toast.LENGTH_LONG)
                    toast.show()
                    val intent = Intent(this, MainActivity::class.java)
                    try {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        this.startActivity(intent)
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                }
            }
        }

    }
    // Both buttons open the Play subscriptions page with request code 999, which onActivityResult
    // uses to restart this screen. The cancel button's target also carries the current ad_free id
    // and this app's package name. An exception from starting the intent is caught and logged.
    private fun manageSubsFun() {
        manageMemberBtn.setOnClickListener {
            this.packageName
            try {
                this.startActivityForResult(
                        Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions")),999
                )
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        cancelAdFreeBtn.setOnClickListener {
            val packageName = this.packageName
            try {
                this.startActivityForResult(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions?sku=$adFreeNameInGoogleConsole&package=$packageName")
                        ),999
                )
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // back from the Play subscriptions page: reopen this screen to refresh the membership state
        if (requestCode == 999){
            // The new instance runs onCreate again, which re-reads preferences, the database and
            // billing.
            val intent = Intent(this,PremiumActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            try {
                this.startActivity(intent)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }
    // Registers a one-shot read of the database root, then starts billing without waiting for it.
    // When the read's callback runs, it overwrites the sale texts and product ids and calls
    // saleFun. A cancelled read is ignored, leaving the defaults in place.
    private fun getSaleMessageFromFirebaseFun() {

        myRef.addListenerForSingleValueEvent(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                //keys
                saleFromFirebase = snapshot.child("saleTrueOrFalse").value.toString()
                premiumMessageFromFirebase = snapshot.child("premiumMessage").value.toString()
                premiumPlusMessageFromFirebase = snapshot.child("premiumPlusMessage").value.toString()

                //premium names
                adFreeNameInGoogleConsole = snapshot.child("ad_free").value.toString()
                premiumPlusNameInGoogleConsole = snapshot.child("premium_plus").value.toString()
                premiumPlusNameInGoogleConsole2021 = snapshot.child("premium_plus_2021").value.toString()
                saleFun()
            }

            override fun onCancelled(error: DatabaseError) { }
        })

        premiumFun()
    }

    // Replaces each sale text only when the flag text is "true", and only for a tier the user does
    // not have. The status fields are read as they stand when the database callback fires, which
    // may be before or after loadAllSKUs has updated them.
    private fun saleFun() {
        if (saleFromFirebase == "true") {
            if (premiumMessageFromFirebase!=null) {
                if (!premiumStatus) {
                    salePremiumTv.text = premiumMessageFromFirebase
                }
            }
            if (premiumPlusMessageFromFirebase!=null){
                if (!premiumPlusStatus){
                    salePremiumPlusTv.text = premiumPlusMessageFromFirebase
                }
            }
        }
    }

}
