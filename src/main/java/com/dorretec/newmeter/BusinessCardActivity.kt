/*
 * Shows an editable business card, lets the user send it as text through WhatsApp, WhatsApp
 * Business, Messenger, Telegram or email, and saves the edited fields on leaving. onCreate calls
 * preferenceFun first, which loads the eight stored fields and the premium flag from MyPreference,
 * fills the EditTexts, styles the share panel and wires the back button. Then shareDigitalCardFun
 * builds the share strings from the EditTexts and installs every share listener. Each listener
 * calls shareDigitalCardFun again before reading the strings, so they reflect current edits.
 * backFun writes all fields back to the preferences and closes the screen.
 */
package com.dorretec.newmeter

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_business_card.*
import java.net.URLEncoder

class BusinessCardActivity : AppCompatActivity() {
    //preferences
    private var companyName = ""
    private var userName = ""
    private var jobTitle = ""
    private var address = ""
    private var phoneNumber = ""
    private var mobileNumber = ""
    private var emailAddress = ""
    private var website = ""
    /**
     * Created in preferenceFun; backFun writes through it, so backFun relies on onCreate having
     * run first.
     */
    private lateinit var pref: MyPreference

    /**
     * Each share field holds "label value\n", or "" if its EditText is empty.
     */
    private var companyNameToShare = ""
    private var userNameToShare = ""
    private var jobTitleToShare = ""
    private var addressToShare = ""
    private var phoneNumberToShare = ""
    private var mobileNumberToShare = ""
    private var emailAddressToShare = ""
    private var websiteToShare = ""
    /**
     * Read once in preferenceFun and never refreshed while the screen is open; every share
     * listener checks it before launching the target app.
     */
    private var premiumStatusPlus=false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_card)

        // Order matters: the EditTexts must hold the stored values and premiumStatusPlus must be
        // set before the share strings are built and the listeners read the flag.
        preferenceFun()
        shareDigitalCardFun()

    }


    /**
     * Loads each stored field into its matching property, then hands off to the three setup steps
     * below.
     */
    private fun preferenceFun(){
        pref= MyPreference(this)
        companyName=pref.getCompanyNameFun()
        userName=pref.getUserNameFun()
        jobTitle=pref.getJobTitleFun()
        address=pref.getAddressFun()
        phoneNumber=pref.getPhoneNumberFun()
        mobileNumber=pref.getMobileNumberFun()
        emailAddress=pref.getEmailAddressFun()
        website=pref.getWebsiteFun()
        premiumStatusPlus=pref.getPremiumPlusStatusFun()
        setCompanyInfoFun()
        premiumOnlyFun()
        backBtnFun()
    }

    /**
     * Only changes the look of the panel; the share icons still respond to clicks, and for
     * non-premium users their listeners show the platinum-only toast instead of sharing.
     */
    private fun premiumOnlyFun(){
        if (!premiumStatusPlus){
            shareDigitalCardCl.alpha=0.5f
            platinumOnlyTv.visibility=View.VISIBLE
        }else {
            shareDigitalCardCl.alpha=1f
            platinumOnlyTv.visibility=View.GONE
        }
    }
    private fun setCompanyInfoFun(){
        // An empty stored value is skipped, so that EditText keeps whatever its layout gives it
        // rather than being set to "".
        if (companyName!="")
        companyNameEt.setText(companyName)
        if (userName!="")
        userNameEt.setText(userName)
        if (jobTitle!="")
        jobTitleEt.setText(jobTitle)
        if (address!="")
        addressEt.setText(address)
        if (phoneNumber!="")
        phoneNumberEt.setText(phoneNumber)
        if (mobileNumber!="")
        mobileNumberEt.setText(mobileNumber)
        if (emailAddress!="")
        emailAddressEt.setText(emailAddress)
        if (website!="")
        websiteEt.setText(website)
    }

    // Builds the shareable card text from the fields; each click handler calls this again to pick up edits
    private fun shareDigitalCardFun() {
        // One toast is built per call and shared by every listener installed in the same call;
        // NO_GRAVITY with zero offsets leaves placement to the system.
        val toast:Toast = Toast.makeText(this, getString(R.string.platinum_only), Toast.LENGTH_LONG)
        toast.setGravity(Gravity.NO_GRAVITY, 0, 0)
        // Header line that starts the WhatsApp, Messenger and Telegram texts; the email branch
        // uses it as the subject instead.
        val myBusinessCard = getString(R.string.my_business_card) + "\n"
        // Reset first so a field cleared since the last build drops out; without this a company
        // name erased after one share would still appear in the next.
        companyNameToShare = ""; userNameToShare = ""; jobTitleToShare = ""; addressToShare = ""
        phoneNumberToShare = ""; mobileNumberToShare = ""; emailAddressToShare = ""; websiteToShare = ""
        // Each field follows the same pattern: with companyNameEt holding "Acme",
        // companyNameToShare becomes the company label, a space, "Acme" and a newline.
        if (companyNameEt.text.isNotEmpty()) {
            companyNameToShare = getString(R.string.company) + " " + companyNameEt.text + "\n"
        }

        if (userNameEt.text.isNotEmpty()) {
            userNameToShare = getString(R.string.name_) + " " + userNameEt.text + "\n"
        }

        if (jobTitleEt.text.isNotEmpty()) {
            jobTitleToShare = getString(R.string.job_title_) + " " + jobTitleEt.text + "\n"
        }

        if (addressEt.text.isNotEmpty()) {
            addressToShare = getString(R.string.address) + " " + addressEt.text + "\n"
        }

        if (phoneNumberEt.text.isNotEmpty()) {
            phoneNumberToShare = getString(R.string.phone) + " " + phoneNumberEt.text + "\n"
        }

        if (mobileNumberEt.text.isNotEmpty()) {
            mobileNumberToShare = getString(R.string.mobile) + " " + mobileNumberEt.text + "\n"
        }

        if (emailAddressEt.text.isNotEmpty()) {
            emailAddressToShare = getString(R.string.email) + " " + emailAddressEt.text + "\n"
        }

        if (websiteEt.text.isNotEmpty()) {
            websiteToShare = getString(R.string.website) + " " + websiteEt.text + "\n"
        }

        // Sends the card to a specific chat whose number is the country code and phone number
        // joined with no separator, e.g. "44" and "7700900000" give phone=447700900000.
        whatsappCardIv2.setOnClickListener {
            val phoNumber: String = businessPhoneNumberEt.text.toString()
            val countryCode: String = businessCountryCodeEt.text.toString()
            // Rebuilds the share properties from the current EditText text before the URL below
            // reads them; it also installs all listeners again, replacing these ones.
            shareDigitalCardFun()
            val packageManager: PackageManager = this.packageManager
            val i = Intent(Intent.ACTION_VIEW)
            i.setPackage("com.whatsapp")
            // URLEncoder applies form encoding, so spaces in the card become "+" and newlines
            // become "%0A" in the text parameter.
            val url = "https://api.whatsapp.com/send?phone=$countryCode$phoNumber" + "&text=" + URLEncoder.encode(myBusinessCard + companyNameToShare + userNameToShare + jobTitleToShare + addressToShare + phoneNumberToShare + mobileNumberToShare + emailAddressToShare + websiteToShare, "UTF-8")
            i.data = Uri.parse(url)

            // A null result means no installed activity handles this package-bound intent, so the
            // store page for WhatsApp is opened instead; a failure to open the store is only
            // logged.
            if (i.resolveActivity(packageManager) == null) {
                try {
                    val intent: Intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=com.whatsapp")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(intent)
                    } catch (ex: Exception) {
                        ex.printStackTrace();
                    }
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            } else {
                // The app check comes first, then the empty-number check, then the premium check;
                // a missing number shows the enter-number toast even for premium users.
                if (phoNumber != "") {
                    if (premiumStatusPlus) {
                        try {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (e: Exception) {
                            e.printStackTrace();
                        }

                    } else {
                        toast.show()
                    }

                } else {
                    Toast.makeText(applicationContext, getString(R.string.enter_number), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Same flow as the listener above, but bound to the WhatsApp Business package and its
        // store page.
        whatsappBizCardIv3.setOnClickListener {
            val phoNumber: String = businessPhoneNumberEt.text.toString()
            val countryCode: String = businessCountryCodeEt.text.toString()
            shareDigitalCardFun()
            val packageManager: PackageManager = this.packageManager
            val i = Intent(Intent.ACTION_VIEW)
            i.setPackage("com.whatsapp.w4b")
            val url = "https://api.whatsapp.com/send?phone=$countryCode$phoNumber" + "&text=" + URLEncoder.encode(myBusinessCard + companyNameToShare + userNameToShare + jobTitleToShare + addressToShare + phoneNumberToShare + mobileNumberToShare + emailAddressToShare + websiteToShare, "UTF-8")
            i.data = Uri.parse(url)

            if (i.resolveActivity(packageManager) == null) {
                val intent: Intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=com.whatsapp.w4b")
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            } else {

                if (phoNumber != "") {
                    if (premiumStatusPlus) {
                        try {
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(i)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        toast.show();
                    }
                } else {
                    Toast.makeText(applicationContext, getString(R.string.enter_number), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Leaves the phone parameter empty, so no recipient is preset, and unlike the numbered
        // variants there is no empty-number check.
        whatsappCardIv.setOnClickListener {
            shareDigitalCardFun()
            val pm: PackageManager = this.packageManager
            val i = Intent(Intent.ACTION_VIEW)
            i.setPackage("com.whatsapp")
            val url = "https://api.whatsapp.com/send?phone=" + "" + "&text=" + URLEncoder.encode(myBusinessCard + companyNameToShare + userNameToShare + jobTitleToShare + addressToShare + phoneNumberToShare + mobileNumberToShare + emailAddressToShare + websiteToShare, "UTF-8")
            i.data = Uri.parse(url)

            if (i.resolveActivity(pm) == null) {
                try {
                    val intent: Intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=com.whatsapp")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        startActivity(intent)
                    } catch (ex: Exception) {
                        ex.printStackTrace();
                    }
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            } else {

                if (premiumStatusPlus) {
                    try {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }

                } else {
                    toast.show()
                }
            }
        }

        // Same as the plain WhatsApp share with no recipient, but bound to the WhatsApp Business
        // package.
        whatsappBizCardIv.setOnClickListener {
            shareDigitalCardFun()
            val pm: PackageManager = this.packageManager
            val i = Intent(Intent.ACTION_VIEW)
            i.setPackage("com.whatsapp.w4b")
            val url = "https://api.whatsapp.com/send?phone=" + "" + "&text=" + URLEncoder.encode(myBusinessCard + companyNameToShare + userNameToShare + jobTitleToShare + addressToShare + phoneNumberToShare + mobileNumberToShare + emailAddressToShare + websiteToShare, "UTF-8")
            i.data = Uri.parse(url)

            if (i.resolveActivity(pm) == null) {
                val intent: Intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=com.whatsapp.w4b")
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            } else {
                if (premiumStatusPlus) {
                    try {
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }

                } else {
                    toast.show()
                }
            }
        }

        // Uses a plain-text ACTION_SEND restricted to the Messenger package rather than a URL, so
        // the text goes through EXTRA_TEXT unencoded.
        meesangerCardIv.setOnClickListener {
            shareDigitalCardFun()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, myBusinessCard + companyNameToShare + userNameToShare + jobTitleToShare + addressToShare + phoneNumberToShare + mobileNumberToShare + emailAddressToShare + websiteToShare)
            sendIntent.type = "text/plain"
            sendIntent.setPackage("com.facebook.orca")
            if (sendIntent.resolveActivity(packageManager) == null) {
                try {
                    val intent: Intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=com.facebook.orca")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            } else {
                if (premiumStatusPlus) {
                    try {
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(sendIntent);
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }

                } else {
                    toast.show()
                }
            }
        }

        // Same shape as the Messenger share, but the text extra is only attached in the branch
        // where Telegram resolves.
        telegramCardIv.setOnClickListener {
            shareDigitalCardFun()
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            sendIntent.setPackage("org.telegram.messenger")
            if (sendIntent.resolveActivity(packageManager) == null) {
                try {
                    val intent: Intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("market://details?id=org.telegram.messenger")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace();
                }
            } else {
                sendIntent.putExtra(Intent.EXTRA_TEXT, myBusinessCard + companyNameToShare + userNameToShare + jobTitleToShare + addressToShare + phoneNumberToShare + mobileNumberToShare + emailAddressToShare + websiteToShare)
                if (premiumStatusPlus) {
                    try {
                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(sendIntent)
                    } catch (e: Exception) {
                        e.printStackTrace();
                    }

                } else {
                    toast.show()
                }
            }
        }

        // Builds a mailto URI with an empty recipient, the card header as subject and the field
        // lines as body; any exception is swallowed with no message to the user.
        emailCardIv.setOnClickListener {
            shareDigitalCardFun()
            try {
                val subject = getString(R.string.my_business_card)
                val body = companyNameToShare + userNameToShare + jobTitleToShare + addressToShare + phoneNumberToShare + mobileNumberToShare + emailAddressToShare + websiteToShare
                val address = ""
                // Uri.encode percent-encodes spaces as "%20" and newlines as "%0A", unlike the "+"
                // that URLEncoder produces in the WhatsApp URLs.
                val datatemp = "mailto:" + Uri.encode(address) + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse(datatemp)
                if (premiumStatusPlus) {
                    // The chooser lets the user pick among installed mail apps that handle the
                    // mailto intent.
                    startActivity(Intent.createChooser(intent, "Send mail..."))
                } else {
                    toast.show()
                }

            } catch (ex: Exception) {
            }
        }

    }

    /**
     * The on-screen back icon takes the same save-and-close path as the system back button.
     */
    private fun backBtnFun(){
        businessCardBackIv.setOnClickListener {
            backFun()
        }
    }
    /**
     * Every EditText is saved, including empty ones, so clearing a field also clears the stored
     * value; the properties are updated alongside the preferences.
     */
    private fun backFun() {
        companyName=companyNameEt.text.toString()
        pref.setCompanyNameFun(companyName)
        userName=userNameEt.text.toString()
        pref.setUserNameFun(userName)
        jobTitle=jobTitleEt.text.toString()
        pref.setJobTitleFun(jobTitle)
        address=addressEt.text.toString()
        pref.setAddressFun(address)
        phoneNumber=phoneNumberEt.text.toString()
        pref.setPhoneNumberFun(phoneNumber)
        mobileNumber=mobileNumberEt.text.toString()
        pref.setMobileNumberFun(mobileNumber)
        emailAddress=emailAddressEt.text.toString()
        pref.setEmailAddressFun(emailAddress)
        website=websiteEt.text.toString()
        pref.setWebsiteFun(website)
        // finish runs after all eight values are written, so the preferences hold the edits before
        // the activity goes away.
        finish()
        // Called right after finish so the slide animations apply to this closing transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    /**
     * Does not call super; backFun saves the fields and calls finish itself, so system back always
     * saves before closing.
     */
    override fun onBackPressed() {
        backFun()
    }


}
