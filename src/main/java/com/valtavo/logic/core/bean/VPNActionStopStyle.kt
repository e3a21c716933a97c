/*
 * The value strings are what gets stored and reported. fromValue returns null for null or unknown
 * strings, and toReportName turns a missing style into unknown.
 */
package com.valtavo.logic.core.bean

/** What stopped the VPN. */
enum class VPNActionStopStyle(val value: String) {
    BUTTON("button"), SCHEME("scheme"), APP("app"), TIMEOUT("timeout");

    companion object {
        @JvmStatic
        fun fromValue(v: String?): VPNActionStopStyle? = values().firstOrNull { it.value == v }

        /** The name reported for a stop style; "unknown" when none was stored. */
        @JvmStatic
        fun toReportName(s: VPNActionStopStyle?): String = s?.value ?: "unknown"
    }
}
