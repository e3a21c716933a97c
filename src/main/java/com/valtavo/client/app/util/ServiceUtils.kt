package com.valtavo.client.app.util

import android.app.ActivityManager
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/**
 * Starts, stops and detects app services by class. startService passes the foreground flag in
 * EXTRA_FOREGROUND so the service can tell whether it must call startForeground. isServiceRunning
 * matches both the package name and the class name.
 */
object ServiceUtils {
    /** Boolean extra of the start intent: the service is to run in the foreground. */
    const val EXTRA_FOREGROUND = "service_foreground"

    /** Starts [cls]; in the foreground (startForegroundService) when [foreground], telling the service so. */
    @JvmStatic
    fun startService(ctx: Context, cls: Class<out Service>, foreground: Boolean) {
        val intent = Intent(ctx, cls).putExtra(EXTRA_FOREGROUND, foreground)
        if (foreground) {
            // A service started this way must go foreground soon afterwards; ProxyService does so
            // when it reads EXTRA_FOREGROUND as true.
            ContextCompat.startForegroundService(ctx, intent)
        } else {
            ctx.startService(intent)
        }
    }

    /** True when a service of [cls] runs in this app. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isServiceRunning(ctx: Context, cls: Class<out Service>): Boolean {
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for the whole list; on newer platforms this deprecated call lists
        // only the caller's own services, which the package check matches anyway.
        return am.getRunningServices(Int.MAX_VALUE).any {
            it.service.packageName == ctx.packageName && it.service.className == cls.name
        }
    }

    @JvmStatic
    fun stopService(ctx: Context, cls: Class<out Service>) {
        ctx.stopService(Intent(ctx, cls))
    }
}
