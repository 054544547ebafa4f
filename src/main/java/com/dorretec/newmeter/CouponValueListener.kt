package com.dorretec.newmeter

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class CouponValueListener(private val activity: MainActivity) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The "Coupon" child must hold an integer. A missing child yields "null", and toInt then
        // throws.
        activity.couponFromFirebase = dataSnapshot.child("Coupon").value.toString().toInt()
        activity.premiumCouponFun()
        }

    override fun onCancelled(databaseError: DatabaseError) {
        TODO("Not yet implemented")
    }


}
