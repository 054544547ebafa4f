/*
 * On Android 8.0 (API 26) and later, each app start registers the channel with ID CHANNEL_ID,
 * named after the app, at default importance. Older versions have no channels, so the step is
 * skipped.
 */
package com.dorretec.newmeter

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

/**
 * Creates the notification channel that LocationService's foreground notification posts to.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
    }

    companion object {
        const val CHANNEL_ID = "locationServiceChannel"
    }
}
