package com.dorretec.newmeter

import android.view.View
import android.widget.Button
import android.widget.ImageView
import kotlin.jvm.internal.Ref

/**
 * Click listener that hands the five stars, the shared good-rate flag, the rate button and the
 * clicked view to MainActivity.onRateStarClick.
 */
class RateStarClickListener(
    val star1: ImageView,
    val star2: ImageView,
    val star3: ImageView,
    val star4: ImageView,
    val star5: ImageView,
    val goodRate: Ref.BooleanRef,
    val rateBtn: Button
) : View.OnClickListener {

    override fun onClick(view: View) {
        MainActivity.onRateStarClick(star1, star2, star3, star4, star5, goodRate, rateBtn, view)
    }
}
