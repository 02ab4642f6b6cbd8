/*
 * Posts the reading reminder for each alarm. It picks the target from whether a last-read book id
 * is stored, then builds one auto-cancelling notification that opens LaunchActivity. The choice
 * travels to LaunchActivity as an intent extra.
 */
package com.sylanix.apps.en.india.history.notif

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.sylanix.apps.en.india.history.LaunchActivity
import com.sylanix.apps.en.india.history.R

/**
 * Fired by the hourly alarm that LaunchActivity sets: a reminder that opens Home on the last read
 * page, or on the store while no book was read yet.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O, and creating one with an id that already exists
            // does not add a second channel, so doing this on every alarm is fine.
            manager.createNotificationChannel(NotificationChannel("reminder", "Reading reminder", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Only the key's presence counts, so any stored id, whatever its value, means the user has
        // read.
        val hasRead = context.getSharedPreferences("sylanix.reader.pref", Context.MODE_PRIVATE).contains("LastReadBookId")
        // Exactly one of the two extras is set, always with the string value "true".
        val open = Intent(context, LaunchActivity::class.java).putExtra(if (hasRead) "last_read" else "open_store", "true")
        val notification = NotificationCompat.Builder(context, "reminder")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(if (hasRead) "Continue reading where you left off." else "Open the store and start a book.")
            .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
            .setAutoCancel(true)
            .build()
        // The fixed id 1 makes each reminder replace the previous one instead of stacking.
        manager.notify(1, notification)
    }
}
