package com.valtavo.client.app.util.notification

import androidx.core.app.NotificationManagerCompat
import com.valtavo.logic.core.application.ADFreeBaseApplication

/**
 * Reports whether the user lets this app post notifications. It asks through the application
 * context, so a caller needs no context of its own.
 */
object NotificationUtils {
    /** False when the user has turned this app's notifications off. */
    @JvmStatic
    fun areNotificationsEnabled(): Boolean =
        NotificationManagerCompat.from(ADFreeBaseApplication.app).areNotificationsEnabled()
}
