package com.dorretec.newmeter

import android.view.View
import android.widget.Button
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/**
 * Click listener that hands the five images, the shared flag, the button and the clicked view to
 * MainActivity.onMainClick.
 */
class MainActivityExternalSyntheticLambda22(
    val imageView: ImageView,
    val imageView2: ImageView,
    val imageView3: ImageView,
    val imageView4: ImageView,
    val imageView5: ImageView,
    val booleanRef: Ref.BooleanRef,
    val button: Button
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onMainClick(imageView, imageView2, imageView3, imageView4, imageView5, booleanRef, button, view)
    }
}
