/*
 * ApkDownloadedBroadcast reacts to DownloadManager completion broadcasts for the single download
 * id held in DownloadStore's state. It queries that download's row and acts only on a successful
 * status. It then installs the APK through ApkInstaller, using a stored path above API 23 or the
 * cursor's local filename otherwise. Finally it clears the stored id, so later broadcasts no
 * longer match.
 */
package com.valtavo.logic.core.receiver

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import app.core.base.common.util.ApkInstaller
import app.core.base.common.util.DownloadStore
import java.io.File

class ApkDownloadedBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // The default of -1 marks a broadcast with no id extra; such broadcasts are ignored.
        if(downloadId == -1L) return
        // Only the download this app recorded is handled. Completions of other downloads fall
        // through here.
        if(downloadId != DownloadStore.instance.state().downloadId()) return

        val query = DownloadManager.Query()
        query.setFilterById(DownloadStore.instance.state().downloadId())
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Using use closes the cursor on every path, including the early return for a
        // non-successful status.
        downloadManager.query(query).use { downloadCursor ->
            if (downloadCursor != null && downloadCursor.moveToFirst()) {
                // A failed or unfinished download returns before the id is reset, so the stored id
                // stays set.
                if (DownloadManager.STATUS_SUCCESSFUL != downloadCursor.getInt(downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    return
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // Looks up the path saved under the current id in DownloadStore; !! throws if
                    // no path was recorded for it.
                    val filePath = (DownloadStore.instance.state().paths())[DownloadStore.instance.state().downloadId()]!!
                    ApkInstaller().install(context, File(filePath))
                } else {
                    ApkInstaller().install(
                        context,
                        Uri.parse(("file://" + downloadCursor.getString(downloadCursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME))))
                    )
                }

                // Example: with id 42 stored, a successful completion for 42 installs and sets the
                // id to 0, and a second broadcast for 42 then stops at the id check.
                DownloadStore.instance.state().setDownloadId(0)
            }
        }
    }
}
