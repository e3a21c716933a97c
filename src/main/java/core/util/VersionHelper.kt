/*
 * Reads the installed package's version name and version code from the package manager, and
 * compares version strings; isSame treats null as matching nothing, so two nulls are not the same.
 */
package core.util

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

object VersionHelper {
    /** The installed versionName ("" when it has none). */
    fun getCurrentVersion(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    /** True when [a] names the same version as [b]. */
    fun isSame(a: String?, b: String?): Boolean = a != null && a == b

    /**
     * PackageInfoCompat reads the long version code on every API level, and the result is returned
     * as an Int.
     */
    fun getVersionCode(ctx: Context): Int =
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0)).toInt()
}
