/*
 * Reacts to the month spinner by copying the chosen label into a shared reference and matching it
 * against the activity's localized month names. On a match it stores a two-digit month code on the
 * activity, clears the two monthly filter values in the activity's pref object, and then calls
 * monthTextFilterFun. The code is set before that call, so the filter sees the new month. A label
 * that matches no month name still updates the shared reference but leaves the activity unchanged.
 */
package com.dorretec.newmeter.db

import android.view.View
import android.widget.AdapterView
import com.dorretec.newmeter.R
import kotlin.jvm.internal.Ref

/**
 * monthlyFilterSelected is a Ref.ObjectRef, so its holder sees each write made here.
 * monthSpinnerString must list the labels in the same order as the spinner's entries.
 */
class MonthSpinnerListener(private val monthlyFilterSelected: Ref.ObjectRef <String>, private val monthSpinnerString: Array<String>, private val activity: FlowActivity): AdapterView.OnItemSelectedListener{


    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes the array directly, so an array shorter than the spinner's list throws
        // out of bounds.
        monthlyFilterSelected.element = monthSpinnerString[position]
        /// get filter option
        when(monthlyFilterSelected.element){

            // The month names are looked up on each selection through getString, so matching
            // follows the current locale. An array entry must equal that string exactly to hit a
            // branch. For example, the entry equal to R.string.March sets "03".
            activity.getString(R.string.January) -> {
                activity.monthChoseString = "01"
                // Both monthly filter values are emptied before filtering, in every branch, so an
                // earlier filter choice does not carry over into the month filter.
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.February) -> {
                activity.monthChoseString = "02"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.March) -> {
                activity.monthChoseString = "03"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.April) -> {
                activity.monthChoseString = "04"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.May) -> {
                activity.monthChoseString = "05"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.June) -> {
                activity.monthChoseString = "06"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.July) -> {
                activity.monthChoseString = "07"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.August) -> {
                activity.monthChoseString = "08"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.September) -> {
                activity.monthChoseString = "09"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.October) -> {
                activity.monthChoseString = "10"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.November) -> {
                activity.monthChoseString = "11"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
            activity.getString(R.string.December) -> {
                activity.monthChoseString = "12"
                activity.pref.setFilterMonthlyOneFun("")
                activity.pref.setFilterMonthlyTowFun("")
                activity.monthTextFilterFun()
            }
        }

    }

    /**
     * With nothing selected, the previous month code and filter values stay as they were.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }


}
