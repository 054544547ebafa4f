/*
 * Closes the app when opened: it shows its layout, asks the system to stop LocationService, and
 * then finishes this activity and those below it in the task.
 */
package com.dorretec.newmeter

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class CloseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_close)
        stopLocationServiceFun()
    }

    private fun stopLocationServiceFun() {
        val locationService = Intent(this, LocationService::class.java)
        locationService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // A failure to stop the service is only printed, so the activities still close.
            stopService(locationService)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finishAffinity()
    }
}
