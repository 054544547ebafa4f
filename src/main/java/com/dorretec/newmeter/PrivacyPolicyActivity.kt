/*
 * Shows one string resource, picked by pageText, in a text-page layout. The back arrow and the
 * system back both go through onBackPressed, which adds the slide-out animation.
 */
package com.dorretec.newmeter

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * A plain screen with a back arrow and the privacy policy text.
 */
open class PrivacyPolicyActivity : AppCompatActivity() {
    /**
     * Subclasses override this to reuse the screen for another text; onCreate reads it.
     */
    protected open val pageText = R.string.privacy_policy_text

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_page)
        findViewById<TextView>(R.id.textPageTv).setText(pageText)
        findViewById<ImageView>(R.id.backImageViewTextPage).setOnClickListener { onBackPressed() }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }
}
