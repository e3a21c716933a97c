/*
 * Builds the low-importance, ongoing notification shown while the VPN service runs in the
 * foreground. build first makes sure the channel exists, then fills in the title and content,
 * using string resources when either is empty. When the app has a launch activity, tapping the
 * notification opens it. Any exception becomes a logged null, so a caller must skip
 * startForeground on null.
 */
package com.valtavo.client.app.util.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import app.core.base.common.util.AppLogger
import com.norroro.shield.wifi.R
import com.valtavo.logic.core.application.ADFreeBaseApplication

/**
 * Builds the notification of the VPN service (ProxyService in the foreground), on its own channel.
 * An empty title or content gets the default text.
 */
class NotificationBuilder(ctx: Context?) {
    /**
     * A null context falls back to the application, so the builder can be created from anywhere
     * once the application's onCreate has set app.
     */
    private val context: Context = ctx ?: ADFreeBaseApplication.app

    /** Null when the notification cannot be built. */
    fun build(title: String, content: String): Notification? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Creating a channel that already exists does not duplicate it, so this can run on
                // every build.
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        context.getString(R.string.service_notification_channel_name),
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
            }
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_service_notification)
                .setContentTitle(title.ifEmpty { context.getString(R.string.service_notification_title) })
                .setContentText(content.ifEmpty { context.getString(R.string.service_notification_content) })
                .setOngoing(true)
                .setOnlyAlertOnce(true)
            // Null when the package has no launcher activity; the notification then has no tap
            // action.
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launch != null) {
                builder.setContentIntent(
                    PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                )
            }
            builder.build()
        } catch (e: Exception) {
            AppLogger.error(TAG, "build notification failed", e)
            null
        }
    }

    companion object {
        private const val TAG = "NotificationBuilder"
        const val CHANNEL_ID = "vpn_service"
    }
}
