package com.dorretec.newmeter

/**
 * A plain screen with a back arrow and the terms of use.
 */
class TermsConditionsActivity : PrivacyPolicyActivity() {
    override val pageText = R.string.terms_conditions_text
}
