package com.dorretec.newmeter

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class CouponValueListener(private val activity: MainActivity) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The "Coupon" child should hold an integer. A missing child yields "null", which, like any
        // other non-integer, counts as no coupon (0).
        activity.couponFromFirebase = dataSnapshot.child("Coupon").value.toString().toIntOrNull() ?: 0
        activity.premiumCouponFun()
        }

    override fun onCancelled(databaseError: DatabaseError) {
        TODO("Not yet implemented")
    }


}
