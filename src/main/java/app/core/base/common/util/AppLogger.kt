/*
 * Static wrappers over android.util.Log for debug and error lines, which Java callers can use as
 * plain static methods.
 */
package app.core.base.common.util

import android.util.Log

/** Debug log through android.util.Log. */
object AppLogger {
    @JvmStatic
    fun log(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    @JvmStatic
    fun error(tag: String, msg: String, t: Throwable?) {
        Log.e(tag, msg, t)
    }
}
