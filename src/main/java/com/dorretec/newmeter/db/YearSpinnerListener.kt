/*
 * Maps a year spinner position onto yearsArray read back to front and parses that entry. The
 * result goes into the shared IntRef and onto the activity, and then the month text filter reruns.
 * With nothing selected, only the IntRef falls back to thisYear.
 */
package com.dorretec.newmeter.db

import android.view.View
import android.widget.AdapterView
import kotlin.jvm.internal.Ref

class YearSpinnerListener (private val yearFilterSelected: Ref.IntRef, private val yearsArray: ArrayList<String>, private val activity: FlowActivity, private val thisYear: Int): AdapterView.OnItemSelectedListener{


    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        // the spinner lists the years in reverse order
        yearFilterSelected.element = yearsArray.reversed()[position].toInt()
        // Position 0 picks the last entry of yearsArray. A non-numeric entry makes toInt throw
        // before the activity changes.
        activity.year = yearFilterSelected.element
        activity.monthTextFilterFun()


    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        yearFilterSelected.element = thisYear

    }


}
