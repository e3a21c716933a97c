/*
 * Stores the backend's log level string and converts it back into the VPN service's number.
 */
package core.proxy.log

import com.valtavo.logic.core.application.ADFreeBaseApplication

/**
 * The log level the backend asked for ("trace", "debug", or anything else for the normal level),
 * kept in storage as "log_level". [getLevel] gives it as the VPN service's number:
 * 0 = trace, 1 = debug, 2 = normal.
 */
class LogConfig private constructor() {

    fun setLevel(level: String?) {
        ADFreeBaseApplication.storage.putString(KEY_LEVEL, level)
    }

    /**
     * Any other value, or none stored, maps to 2; for example, a stored "info" reads back as 2L.
     */
    fun getLevel(): Long = when (ADFreeBaseApplication.storage.getString(KEY_LEVEL, null)) {
        "trace" -> 0L
        "debug" -> 1L
        else -> 2L
    }

    companion object {
        private const val KEY_LEVEL = "log_level"

        @JvmStatic
        val instance = LogConfig()
    }
}
