/*
 * Launches the system installer for an APK. A File is first turned into a content Uri through
 * FileProvider, and both overloads then share one intent setup that grants the installer read
 * access to that Uri.
 */
package app.core.base.common.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/**
 * Hands a downloaded APK to the system package installer.
 */
class ApkInstaller {

    /** Installs [file] through its content Uri from the app's FileProvider. */
    fun install(ctx: Context, file: File) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for AUTHORITY.
        install(ctx, FileProvider.getUriForFile(ctx, AUTHORITY, file))
    }

    fun install(ctx: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, MIME_APK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    companion object {
        const val AUTHORITY = "com.norroro.shield.wifi.fileprovider"
        private const val MIME_APK = "application/vnd.android.package-archive"
    }
}
