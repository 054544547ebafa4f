/*
 * Runs as a started foreground service whose only job here is its notification. Tapping the
 * notification opens CloseActivity, which stops this service and closes the app.
 */
package com.dorretec.newmeter

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

class LocationService : Service() {



    /**
     * The service is started, not bound, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

    }

    @SuppressLint("NewApi")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notificationIntent = Intent(this, CloseActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this,
            0, notificationIntent, 0)
        val notification = NotificationCompat.Builder(this,
            App.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher_taxi_square)
            .setContentTitle(getString(R.string.app_name))
            .setDefaults(Notification.DEFAULT_ALL)
            .setContentText("מופעל. לחץ לסגירה")
            .setContentIntent(pendingIntent)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .build()
        // Makes this a foreground service with the notification under id 2. START_STICKY asks the
        // system to recreate the service after killing it.
        startForeground(2, notification)
        return START_STICKY
    }

    override fun onDestroy(){
        super.onDestroy()

    }




}
