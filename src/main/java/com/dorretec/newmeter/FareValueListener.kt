/*
 * Copies three holiday date values from a Firebase snapshot into the meter activity as strings
 * each time the watched data changes.
 */
package com.dorretec.newmeter

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class FareValueListener(private val  activity: TaxiMeterActivity) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        val holidayEveTv = snapshot.child("holidayEve").value
        // A missing child gives a null value, which the template turns into the text "null".
        activity.holidayEveDate = "${holidayEveTv}"
        val holidayDay = snapshot.child("holiday").value
        activity.holidayDate = "${holidayDay}"
        val holidayLastNightTv = snapshot.child("holidayLastNigt").value
        activity.holidayLastNigtDate = "${holidayLastNightTv}"
    }

    override fun onCancelled(error: DatabaseError) {
    }
}
