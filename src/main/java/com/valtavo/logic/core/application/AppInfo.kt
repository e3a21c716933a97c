package com.valtavo.logic.core.application

import android.content.Context
import android.content.pm.ApplicationInfo

/** Facts about the installed app. */
class AppInfo(private val ctx: Context) {
    /** True for a debuggable build. */
    fun isDebug(): Boolean = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
}
