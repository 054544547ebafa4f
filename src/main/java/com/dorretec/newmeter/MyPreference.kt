/*
 * Keeps the app's settings and counters on the device with Android SharedPreferences, one key per
 * setting, read and written through paired get…Fun and set…Fun methods. Each setting owns a key
 * constant and a SharedPreferences handle opened in private mode when the object is built. Getters
 * return a fixed default until the key is first written, and setters open an editor, put the value
 * and call apply. A few integer setters adjust out-of-range input before storing it. Values are
 * typed per key as Int, Boolean or String, so each key must be read with the getter type it was
 * written with, or the platform throws ClassCastException.
 */
package com.dorretec.newmeter

import android.content.Context
import android.content.SharedPreferences

import java.util.Calendar

/**
 * Every preference handle below is opened in this constructor from the given context, so one
 * instance can serve many reads and writes without reopening anything; the stored values outlive
 * the instance and are seen by any later instance.
 */
class MyPreference constructor(context: Context) {
    private var calender = Calendar.getInstance()
    private val day = calender.get(Calendar.DAY_OF_MONTH)

    // Google Places
    private val creditForGooglePlacesString: String = ""
    /**
     * Key for the Google Places credit count, stored as an Int. Like every key here, renaming it
     * leaves values already saved on a device unreachable, and the getter then falls back to its
     * default.
     */
    private val creditForGooglePlacesStatus: String = "creditForGooglePlacesPrefStatus"

    /**
     * Handle used only by the Google Places credit getter and setter; its file name is the string
     * declared just above.
     */
    private val creditForGooglePlacesPreference: SharedPreferences =
        context.getSharedPreferences(creditForGooglePlacesString, Context.MODE_PRIVATE)

    // Credit Mesage
    private val creditMessageString: String = ""
    /**
     * Key for the credit message value, an Int whose unset default is 2 in the getter below.
     */
    private val creditMessageStatus: String = "creditMessagePrefStatus"

    private val creditPreference: SharedPreferences =
        context.getSharedPreferences(creditMessageString, Context.MODE_PRIVATE)

    // Rate App
    private val rateString: String = ""
    /**
     * Key for the rate flag, stored as a Boolean; it reads true until something explicitly stores
     * false.
     */
    private val rateOnStatus: String = "ratePrefStatus"

    private val ratePreference: SharedPreferences =
        context.getSharedPreferences(rateString, Context.MODE_PRIVATE)

    // Counter for Rate
    private val rateCounterNamePref: String = ""
    /**
     * Key for the rate countdown Int; its default and its reset value are both 20.
     */
    private val rateCounter: String = "ratePrefCounter"

    private val rateCounterPreferences: SharedPreferences =
        context.getSharedPreferences(rateCounterNamePref, Context.MODE_PRIVATE)

    // Counter for Ad
    private val adPrefName: String = ""
    /**
     * Key for the ad counter Int, spelled as it stands; the getter and the setter must both use
     * this exact name.
     */
    private val adPefCounter: String = "adPrefCounter"

    private val adPreferences: SharedPreferences =
        context.getSharedPreferences(adPrefName, Context.MODE_PRIVATE)

    // Sound
    private val soundOnString: String = ""
    /**
     * Key for the sound flag, a Boolean that defaults to on.
     */
    private val soundOnStatus: String = "soundPrefStatus"

    private val _soundPreference: SharedPreferences =
        context.getSharedPreferences(soundOnString, Context.MODE_PRIVATE)

    // for Update

    private val updatePrefName: String = ""
    /**
     * Key for the update counter Int, which starts at 0 and is stored without any bounds check.
     */
    private val updateCounter: String = "updatePrefCounter"

    private val updatePreferences: SharedPreferences =
        context.getSharedPreferences(updatePrefName, Context.MODE_PRIVATE)

    // Premium app
    private val premiumString: String = ""
    /**
     * Key for the premium flag; premium and premium plus are kept under separate keys, so setting
     * one does not change the other.
     */
    private val premiumStatus: String = "premiumPrefStatus"

    private val premiumPreference: SharedPreferences =
        context.getSharedPreferences(premiumString, Context.MODE_PRIVATE)

    // Premium Plus app
    private val premiumPlusString: String = ""
    private val premiumPlusStatus: String = "premiumPlusPrefStatus"

    private val premiumPlusPreference: SharedPreferences =
        context.getSharedPreferences(premiumPlusString, Context.MODE_PRIVATE)

    //coupon counter
    private val couponCounterString: String = ""
    /**
     * Key for the coupon counter Int, stored exactly as the caller passes it, negatives included.
     */
    private val couponCounterStatus: String = "couponCounterPrefStatus"

    private val couponCounterPreference: SharedPreferences =
        context.getSharedPreferences(couponCounterString, Context.MODE_PRIVATE)

    // company name
    private val companyNameString: String = ""
    private val companyNameStatus: String = "companyNamePrefStatus"

    private val companyNamePreference: SharedPreferences =
        context.getSharedPreferences(companyNameString, Context.MODE_PRIVATE)

    // user name
    private val userNameString: String = ""
    private val userNameStatus: String = "userNamePrefStatus"

    private val userNamePreference: SharedPreferences =
        context.getSharedPreferences(userNameString, Context.MODE_PRIVATE)

    // job title
    private val jobTitleString: String = ""
    private val jobTitleStatus: String = "jobTitlePrefStatus"

    private val jobTitlePreference: SharedPreferences =
        context.getSharedPreferences(jobTitleString, Context.MODE_PRIVATE)

    // address
    private val addressString: String = ""
    private val addressStatus: String = "addressPrefStatus"

    private val addressPreference: SharedPreferences =
        context.getSharedPreferences(addressString, Context.MODE_PRIVATE)

    // phone number
    private val phoneNumberString: String = ""
    private val phoneNumberStatus: String = "phoneNumberPrefStatus"

    private val phoneNumberPreference: SharedPreferences =
        context.getSharedPreferences(phoneNumberString, Context.MODE_PRIVATE)

    // mobile number
    private val mobileNumberString: String = ""
    private val mobileNumberStatus: String = "mobileNumberPrefStatus"

    private val mobileNumberPreference: SharedPreferences =
        context.getSharedPreferences(mobileNumberString, Context.MODE_PRIVATE)

    // email address
    private val emailAddressString: String = ""
    private val emailAddressStatus: String = "emailAddressPrefStatus"

    private val emailAddressPreference: SharedPreferences =
        context.getSharedPreferences(emailAddressString, Context.MODE_PRIVATE)

    // website
    private val websiteString: String = ""
    private val websiteStatus: String = "websitePrefStatus"

    private val websitePreference: SharedPreferences =
        context.getSharedPreferences(websiteString, Context.MODE_PRIVATE)

    // Credit for whatsapp
    private val creditForWhatsappString: String = ""
    /**
     * This key starts with a capital C, unlike the other keys; keys are case-sensitive, so any
     * other code reading the same value must match this exact spelling.
     */
    private val creditForWhatsappStatus: String = "CreditForWhatsappPrefStatus"

    private val creditForWhatsappPreference: SharedPreferences =
        context.getSharedPreferences(creditForWhatsappString, Context.MODE_PRIVATE)

    // db filter in or out
    private val dbFilterInOrOutString: String = ""
    /**
     * Key for the in-or-out filter text, which reads as an empty string until it is set.
     */
    private val dbFilterInOrOutStatus: String = "dbFilterInOrOutPrefStatus"

    private val dbFilterInOrOutPreference: SharedPreferences =
        context.getSharedPreferences(dbFilterInOrOutString, Context.MODE_PRIVATE)

    // mount in
    private val mountInString: String = ""
    /**
     * Key for the mount-in value. It is stored as a String, not a number, and its getter defaults
     * to "0".
     */
    private val mountInStatus: String = "mountInPrefStatus"

    private val mountInPreference: SharedPreferences =
        context.getSharedPreferences(mountInString, Context.MODE_PRIVATE)

    // mount out
    private val mountOutString: String = ""
    private val mountOutStatus: String = "mountOutPrefStatus"

    private val mountOutPreference: SharedPreferences =
        context.getSharedPreferences(mountOutString, Context.MODE_PRIVATE)

    // filter
    private val filterString: String = ""
    private val filterStatus: String = "filterPrefStatus"

    private val filterPreference: SharedPreferences =
        context.getSharedPreferences(filterString, Context.MODE_PRIVATE)

    // filter monthly one
    private val filterMonthlyOneString: String = ""
    private val filterMonthlyOneStatus: String = "filterMonthlyOnePrefStatus"

    private val filterMonthlyOnePreference: SharedPreferences =
        context.getSharedPreferences(filterMonthlyOneString, Context.MODE_PRIVATE)

    // filter monthly tow
    private val filterMonthlyTowString: String = ""
    private val filterMonthlyTowStatus: String = "filterMonthlyTowPrefStatus"

    private val filterMonthlyTowPreference: SharedPreferences =
        context.getSharedPreferences(filterMonthlyTowString, Context.MODE_PRIVATE)

    // search filter
    private val searchFilterString: String = ""
    private val searchFilterStatus: String = "searchFilterPrefStatus"

    private val searchFilterPreference: SharedPreferences =
        context.getSharedPreferences(searchFilterString, Context.MODE_PRIVATE)

    // temp premium status
    private val tempPremiumString: String = ""
    /**
     * Key for the temporary premium flag, kept apart from the premium and premium plus keys above.
     */
    private val tempPremiumStatus: String = "tempPremiumPrefStatus"

    private val tempPremiumPreference: SharedPreferences =
        context.getSharedPreferences(tempPremiumString, Context.MODE_PRIVATE)

    // show info explanation
    private val showInfoExplanationString: String = ""
    private val showInfoExplanationStatus: String = "showInfoExplanationPrefStatus"

    private val showInfoExplanationPreference: SharedPreferences =
        context.getSharedPreferences(showInfoExplanationString, Context.MODE_PRIVATE)

    // vat
    private val vatString: String = ""
    /**
     * Key for the vat value, a String whose getter defaults to "17".
     */
    private val vatStatus: String = "vatPrefStatus"

    private val vatPreference: SharedPreferences =
        context.getSharedPreferences(vatString, Context.MODE_PRIVATE)

    // tax
    private val taxString: String = ""
    /**
     * Key for the tax value, a String whose getter defaults to "2".
     */
    private val taxStatus: String = "taxPrefStatus"

    private val taxPreference: SharedPreferences =
        context.getSharedPreferences(taxString, Context.MODE_PRIVATE)

    // hide meter display
    private val hideMeterString: String = ""
    private val hideMeterStatus: String = "hideMeterPrefStatus"

    private val hideMeterPreference: SharedPreferences =
        context.getSharedPreferences(hideMeterString, Context.MODE_PRIVATE)

    // eilat
    private val eilatString: String = ""
    private val eilatStatus: String = "eilatPrefStatus"

    private val eilatPreference: SharedPreferences =
        context.getSharedPreferences(eilatString, Context.MODE_PRIVATE)

    // message
    private val messageString: String = ""
    private val messageStatus: String = "messagePrefStatus"

    private val messagePreference: SharedPreferences =
        context.getSharedPreferences(messageString, Context.MODE_PRIVATE)

    // driver name
    private val driverNameString: String = ""
    private val driverNameStatus: String = "driverNamePrefStatus"

    private val driverNamePreference: SharedPreferences =
        context.getSharedPreferences(driverNameString, Context.MODE_PRIVATE)

    // business number
    private val bizNumberString: String = ""
    private val bizNumberStatus: String = "bizNumberPrefStatus"

    private val bizNumberPreference: SharedPreferences =
        context.getSharedPreferences(bizNumberString, Context.MODE_PRIVATE)

    //car number
    private val carNumberString: String = ""
    private val carNumberStatus: String = "carNumberPrefStatus"

    private val carNumberPreference: SharedPreferences =
        context.getSharedPreferences(carNumberString, Context.MODE_PRIVATE)


    /**
     * Returns 0 until a value has been stored, so a fresh install reads zero here.
     */
    fun getCreditForGooglePlacesStatusFun(): Int {
        return creditForGooglePlacesPreference.getInt(creditForGooglePlacesStatus, 0)
    }

    /**
     * Stores the Google Places credit count, and never stores a negative number.
     */
    fun setCreditForGooglePlacesStatusFun(creditForGooglePlaces2Status: Int) {
        val editor = creditForGooglePlacesPreference.edit()

        // Negative input is replaced by 0, so -2 stores 0 while 5 is kept, and a caller that
        // decrements below zero leaves the stored count at 0.
        if (creditForGooglePlaces2Status < 0) {
            editor.putInt(creditForGooglePlacesStatus, 0)
        } else {
            editor.putInt(creditForGooglePlacesStatus, creditForGooglePlaces2Status)
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after this sees the new value. Without it, the put above is discarded.
        editor.apply()
    }

    fun getCreditMessageStatusFun(): Int {
        // Unset reads as 2, not 0, so code that checks for zero sees a nonzero value on a fresh
        // install.
        return creditPreference.getInt(creditMessageStatus, 2)
    }

    fun setCreditMessageStatusFun(creditMessage2Status: Int) {
        val editor = creditPreference.edit()


        // No clamping happens here, unlike the Google Places setter: any Int, negative ones
        // included, is stored as given.
        editor.putInt(creditMessageStatus, creditMessage2Status)

        editor.apply()
    }

    fun getRateStatusFun(): Boolean {
        // Defaults to true, so only an explicit setRateStatusFun(false) turns the rate flag off.
        return ratePreference.getBoolean(rateOnStatus, true)
    }

    fun setRateStatusFun(rateStatus: Boolean) {
        val editor = ratePreference.edit()

        editor.putBoolean(rateOnStatus, rateStatus)

        editor.apply()
    }

    // method fot counter
    fun getRateCounterFun(): Int {
        // Reads 20 when nothing is stored, the same value the setter writes on reset.
        return rateCounterPreferences.getInt(rateCounter, 20)
    }

    fun setRateCounterFun(rateCount: Int) {
        val editor = rateCounterPreferences.edit()
        // Zero or below resets the counter to 20. Storing 1 keeps 1, but storing 0 or -4 stores
        // 20, so counting down restarts the cycle instead of stopping at zero.
        if (rateCount <= 0) {
            editor.putInt(rateCounter, 20)
        } else {
            editor.putInt(rateCounter, rateCount)
        }
        editor.apply()
    }


    // method fot ads
    fun getAdCounterFun(): Int {
        // Unset reads as 2.
        return adPreferences.getInt(adPefCounter, 2)
    }

    fun setAdCounterFun(count: Int) {
        val editor = adPreferences.edit()
        // Only negative input is replaced, and it becomes 1, not 0. So -1 stores 1, 0 stores 0 and
        // 3 stores 3. This differs from the rate counter, which also resets on zero.
        if (count < 0) {
            editor.putInt(adPefCounter, 1)
        } else {
            editor.putInt(adPefCounter, count)
        }
        editor.apply()
    }


    //  Method to Sound pref
    fun getSoundStatusFun(): Boolean {
        // Defaults to true, so sound counts as on until false is stored.
        return _soundPreference.getBoolean(soundOnStatus, true)
    }

    fun setSoundStatusFun(soundStatus: Boolean) {
        val editor = _soundPreference.edit()

        editor.putBoolean(soundOnStatus, soundStatus)

        editor.apply()
    }

    // method fot counter  for update
    fun getUpdateCounterFun(): Int {
        // Starts at 0 when unset.
        return updatePreferences.getInt(updateCounter, 0)
    }

    fun setUpdateCounterFun(count: Int) {
        val editor = updatePreferences.edit()

        // Any Int is stored unchanged; the setter has no reset or bound.
        editor.putInt(updateCounter, count)

        editor.apply()
    }

    //  Method to Premium
    fun getPremiumStatusFun(): Boolean {
        // Defaults to false, so premium is off until true is stored explicitly.
        return premiumPreference.getBoolean(premiumStatus, false)
    }

    fun setPremiumStatusFun(premiumStatus2: Boolean) {
        val editor = premiumPreference.edit()

        // The parameter and the key differ only by the trailing 2; the key constant is the one
        // passed as the name.
        editor.putBoolean(premiumStatus, premiumStatus2)

        editor.apply()
    }

    //  Method to PremiumPlus
    fun getPremiumPlusStatusFun(): Boolean {
        // Defaults to false. It is read independently of getPremiumStatusFun, so both may be true
        // at once.
        return premiumPlusPreference.getBoolean(premiumPlusStatus, false)
    }

    fun setPremiumPlusStatusFun(premiumPlusStatus2: Boolean) {
        val editor = premiumPlusPreference.edit()


        editor.putBoolean(premiumPlusStatus, premiumPlusStatus2)

        editor.apply()
    }

    //  Method to couponCounter
    fun getCouponCounterFun(): Int {
        // Unset reads as 0.
        return couponCounterPreference.getInt(couponCounterStatus, 0)
    }

    fun setCouponCounterFun(couponCounterStatus2: Int) {
        val editor = couponCounterPreference.edit()


        editor.putInt(couponCounterStatus, couponCounterStatus2)

        editor.apply()
    }

    //  Method to company Name
    fun getCompanyNameFun(): String {
        // getString is nullable in Kotlin; because the default here is a non-null empty string, a
        // missing key returns "", and !! turns the result into a plain String.
        return companyNamePreference.getString(companyNameStatus, "")!!
    }

    fun setCompanyNameFun(companyNameStatus2: String) {
        val editor = companyNamePreference.edit()


        // The text is stored as given, empty or blank included; nothing is trimmed or checked
        // here.
        editor.putString(companyNameStatus, companyNameStatus2)
        editor.apply()
    }

    //  Method to user Name
    fun getUserNameFun(): String {
        // Unset reads as an empty string, the same as the other contact text fields.
        return userNamePreference.getString(userNameStatus, "")!!
    }

    fun setUserNameFun(userNameStatus2: String) {
        val editor = userNamePreference.edit()

        // A new value replaces the old one; no history is kept.
        editor.putString(userNameStatus, userNameStatus2)
        editor.apply()
    }

    //  Method to jobTitle
    fun getJobTitleFun(): String {
        return jobTitlePreference.getString(jobTitleStatus, "")!!
    }

    fun setJobTitleFun(jobTitleStatus2: String) {
        val editor = jobTitlePreference.edit()


        editor.putString(jobTitleStatus, jobTitleStatus2)
        editor.apply()
    }

    //  Method to address
    fun getAddressFun(): String {
        // Unset reads as an empty string.
        return addressPreference.getString(addressStatus, "")!!
    }

    fun setAddressFun(addressStatus2: String) {
        val editor = addressPreference.edit()


        editor.putString(addressStatus, addressStatus2)
        editor.apply()
    }

    //  Method to phone Number
    fun getPhoneNumberFun(): String {
        // Phone and mobile numbers are kept as Strings, so leading zeros and symbols survive as
        // typed.
        return phoneNumberPreference.getString(phoneNumberStatus, "")!!
    }

    fun setPhoneNumberFun(phoneNumberStatus2: String) {
        val editor = phoneNumberPreference.edit()


        editor.putString(phoneNumberStatus, phoneNumberStatus2)
        editor.apply()
    }

    //  Method to mobile Number
    fun getMobileNumberFun(): String {
        // Unset reads as an empty string.
        return mobileNumberPreference.getString(mobileNumberStatus, "")!!
    }

    fun setMobileNumberFun(mobileNumberStatus2: String) {
        val editor = mobileNumberPreference.edit()


        editor.putString(mobileNumberStatus, mobileNumberStatus2)
        editor.apply()
    }


    //  Method to email Address
    fun getEmailAddressFun(): String {
        // Unset reads as an empty string; the setter does not check the format.
        return emailAddressPreference.getString(emailAddressStatus, "")!!
    }

    fun setEmailAddressFun(emailAddressStatus2: String) {
        val editor = emailAddressPreference.edit()


        editor.putString(emailAddressStatus, emailAddressStatus2)
        editor.apply()
    }


    //  Method to website
    fun getWebsiteFun(): String {
        // Unset reads as an empty string.
        return websitePreference.getString(websiteStatus, "")!!
    }

    fun setWebsiteFun(websiteStatus2: String) {
        val editor = websitePreference.edit()


        editor.putString(websiteStatus, websiteStatus2)
        editor.apply()
    }


    // method fot counter
    fun getCreditForWhatsappStatusFun(): Int {
        // Defaults to 4. Once the setter has clamped a value, the stored number can be 0 but never
        // below it.
        return creditForWhatsappPreference.getInt(creditForWhatsappStatus, 4)
    }

    fun setCreditForWhatsappStatusFun(creditForWhatsappStatus2: Int) {
        val editor = creditForWhatsappPreference.edit()

        // Negative input is stored as 0, so -1 stores 0 and 4 stores 4.
        if (creditForWhatsappStatus2 < 0) {
            editor.putInt(creditForWhatsappStatus, 0)
        } else {
            editor.putInt(creditForWhatsappStatus, creditForWhatsappStatus2)
        }
        // Until apply runs, the put above stays in the editor and is not visible to getters.
        editor.apply()
    }


    // Method Filter in or out
    fun getDbFilterInOrOutFun(): String {
        // Unset reads as an empty string, which is distinct from any value stored by the setter
        // except "".
        return dbFilterInOrOutPreference.getString(dbFilterInOrOutStatus, "")!!
    }

    fun setDbFilterInOrOutFun(dbFilterInOrOutStatus2: String) {
        val editor = dbFilterInOrOutPreference.edit()


        editor.putString(dbFilterInOrOutStatus, dbFilterInOrOutStatus2)
        editor.apply()
    }

    // Method Mount In

    fun getMountInFun(): String {
        // The default is the string "0", not an empty string, so code converting this value to a
        // number gets zero rather than a parse failure when it is unset.
        return mountInPreference.getString(mountInStatus, "0")!!
    }

    fun setMountInFun(mountInStatus2: String) {
        val editor = mountInPreference.edit()



        // Any string is stored as given, including one that is not numeric, so a numeric read
        // elsewhere can still fail on a value saved here.
        editor.putString(mountInStatus, mountInStatus2)
        editor.apply()
    }

    // Method Mount Out
    fun getMountOutFun(): String {
        // Also defaults to "0", and is stored separately from mount in, so the two can differ.
        return mountOutPreference.getString(mountOutStatus, "0")!!
    }

    fun setMountOutFun(mountOutStatus2: String) {
        val editor = mountOutPreference.edit()

        // No check is made against the mount-in value; each is written on its own.
        editor.putString(mountOutStatus, mountOutStatus2)
        editor.apply()
    }


    // Method Filter
    fun getFilterFun(): String {
        // Unset reads as "0".
        return filterPreference.getString(filterStatus, "0")!!
    }

    fun setFilterFun(filterStatus2: String) {
        val editor = filterPreference.edit()


        editor.putString(filterStatus, filterStatus2)
        editor.apply()
    }

    // Method Filter monthly one
    fun getFilterMonthlyOneFun(): String {
        // Unset reads as "0"; it is kept under its own key, apart from the plain filter.
        return filterMonthlyOnePreference.getString(filterMonthlyOneStatus, "0")!!
    }

    fun setFilterMonthlyOneFun(filterMonthlyOneStatus2: String) {
        val editor = filterMonthlyOnePreference.edit()


        editor.putString(filterMonthlyOneStatus, filterMonthlyOneStatus2)
        editor.apply()
    }

    // Method Filter monthly tow
    fun getFilterMonthlyTowFun(): String {
        // Unset reads as "0"; the Tow name is used as it stands in both the key and the methods.
        return filterMonthlyTowPreference.getString(filterMonthlyTowStatus, "0")!!
    }

    fun setFilterMonthlyTowFun(filterMonthlyTowStatus2: String) {
        val editor = filterMonthlyTowPreference.edit()

        // The string is stored as given.
        editor.putString(filterMonthlyTowStatus, filterMonthlyTowStatus2)
        editor.apply()
    }

    // Method search filter
    fun getSearchFilterFun(): String {
        // Unset reads as an empty string, unlike the other filter values, which default to "0".
        return searchFilterPreference.getString(searchFilterStatus, "")!!
    }

    fun setSearchFilterFun(searchFilterStatus2: String) {
        val editor = searchFilterPreference.edit()


        editor.putString(searchFilterStatus, searchFilterStatus2)
        editor.apply()
    }


    //  Method to Temp Premium
    fun getTempPremiumStatusFun(): Boolean {
        // Defaults to false and is independent of both premium flags.
        return tempPremiumPreference.getBoolean(tempPremiumStatus, false)
    }

    fun setTempPremiumStatusFun(tempPremiumStatus2: Boolean) {
        val editor = tempPremiumPreference.edit()

        editor.putBoolean(tempPremiumStatus, tempPremiumStatus2)

        editor.apply()
    }


    //  Method to show Info Explanation
    fun getShowInfoExplanationStatusFun(): Boolean {
        // Defaults to true, so the explanation flag stays on until false is stored.
        return showInfoExplanationPreference.getBoolean(showInfoExplanationStatus, true)
    }

    fun setShowInfoExplanationStatusFun(showInfoExplanationStatus2: Boolean) {
        val editor = showInfoExplanationPreference.edit()

        editor.putBoolean(showInfoExplanationStatus, showInfoExplanationStatus2)

        editor.apply()
    }


    //  Method to vat
    fun getVatFun(): String {
        // Returns the string "17" when nothing is stored. Because the value is kept as text,
        // callers must convert it themselves.
        return vatPreference.getString(vatStatus, "17")!!
    }

    fun setVatFun(vatStatus2: String) {
        val editor = vatPreference.edit()


        // Any string is accepted; the setter does not check that it is numeric or in range.
        editor.putString(vatStatus, vatStatus2)
        editor.apply()
    }

    //  Method to tax
    fun getTaxFun(): String {
        // Returns the string "2" when nothing is stored.
        return taxPreference.getString(taxStatus, "2")!!
    }

    fun setTaxFun(taxStatus2: String) {
        val editor = taxPreference.edit()
        editor.putString(taxStatus, taxStatus2)
        editor.apply()
    }

    //  Method to hideMeter
    fun getHideMeterFun(): Boolean {
        // Defaults to true, so the hide-meter flag reads as set on a fresh install.
        return hideMeterPreference.getBoolean(hideMeterStatus, true)
    }

    fun setHideMeterFun(hideMeterStatus2: Boolean) {
        val editor = hideMeterPreference.edit()
        editor.putBoolean(hideMeterStatus, hideMeterStatus2)
        editor.apply()
    }


    //  Method to eilat
    fun getEilatFun(): Boolean {
        // Defaults to false until true is stored.
        return eilatPreference.getBoolean(eilatStatus, false)
    }

    fun setEilatFun(eilatStatus2: Boolean) {
        val editor = eilatPreference.edit()
        editor.putBoolean(eilatStatus, eilatStatus2)
        editor.apply()
    }


    //  Method to message
    fun getMessageFun(): Boolean {
        // Defaults to false.
        return messagePreference.getBoolean(messageStatus, false)
    }

    fun setMessageFun(messageStatus2: Boolean) {
        val editor = messagePreference.edit()
        editor.putBoolean(messageStatus, messageStatus2)
        editor.apply()
    }


    // driver name
    fun getDriverNameFun(): String {
        // Unset reads as an empty string.
        return driverNamePreference.getString(driverNameStatus, "")!!
    }

    fun setDriverNameFun(driverNameStatus2: String) {
        val editor = driverNamePreference.edit()
        editor.putString(driverNameStatus, driverNameStatus2)
        editor.apply()
    }


    // business number
    fun getBizNumberFun(): String {
        // Unset reads as an empty string. It is kept as text, so any leading zeros are preserved.
        return bizNumberPreference.getString(bizNumberStatus, "")!!
    }

    fun setBizNumberFun(bizNumberStatus2: String) {
        val editor = bizNumberPreference.edit()
        editor.putString(bizNumberStatus, bizNumberStatus2)
        editor.apply()
    }

    //  Method to car number
    fun getCarNumberFun(): String {
        // Unset reads as an empty string.
        return carNumberPreference.getString(carNumberStatus, "")!!
    }

    fun setCarNumberFun(carNumberStatus2: String) {
        val editor = carNumberPreference.edit()
        // The value replaces any earlier car number; apply then commits it in memory at once and
        // to disk later.
        editor.putString(carNumberStatus, carNumberStatus2)
        editor.apply()
    }


}
