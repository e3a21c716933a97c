/*
 * Appends timestamped lines to one log file under filesDir and reads that file back whole. write
 * and readLog both synchronize on the object, so a read never overlaps an append from this
 * process. A volatile flag tracks an upload: startUpload sets it, and setUploadResult clears it
 * and records the outcome in the same log.
 */
package app.core.base.common.util

import android.util.Log
import com.valtavo.logic.core.application.ADFreeBaseApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The recorded log: appends "yyyy-MM-dd HH:mm:ss.SSS msg" lines to filesDir/log/app.log, the file that
 * is uploaded on request.
 */
object LogRecorder {
    private const val TAG = "LogRecorder"

    @Volatile
    private var uploading = false

    private fun logFile(): File = File(File(ADFreeBaseApplication.app.filesDir, "log"), "app.log")

    @JvmStatic
    fun record(msg: String) {
        write(msg)
    }

    @JvmStatic
    fun record(msg: String, t: Throwable?) {
        write(if (t == null) msg else msg + "\n" + Log.getStackTraceString(t))
    }

    @Synchronized
    private fun write(msg: String) {
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        try {
            val file = logFile()
            // Creates the log directory on the first write; any I/O failure is only passed to
            // AppLogger and is never thrown to the caller.
            file.parentFile?.mkdirs()
            file.appendText("$time $msg\n")
        } catch (e: Exception) {
            AppLogger.error(TAG, "record failed", e)
        }
    }

    @JvmStatic
    fun getLogPath(): String = logFile().absolutePath

    @JvmStatic
    fun isUploading(): Boolean = uploading

    @JvmStatic
    fun startUpload() {
        uploading = true
    }

    @JvmStatic
    fun setUploadResult(ok: Boolean) {
        uploading = false
        // The outcome line is appended to the same file, so it shows up in the next read or
        // upload.
        record("log upload " + if (ok) "succeeded" else "failed")
    }

    /** The recorded log, or "" when nothing was recorded yet. */
    @JvmStatic
    @Synchronized
    fun readLog(): String {
        val file = logFile()
        return if (file.exists()) file.readText() else ""
    }
}
