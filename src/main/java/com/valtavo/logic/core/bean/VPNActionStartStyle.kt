/*
 * fromValue maps a stored or passed string back to its style, giving null for null or an unknown
 * value.
 */
package com.valtavo.logic.core.bean

/** What started the VPN. */
enum class VPNActionStartStyle(val value: String) {
    BUTTON("button"), SCHEME("scheme"), AUTO("auto");

    companion object {
        @JvmStatic
        fun fromValue(v: String?): VPNActionStartStyle? = values().firstOrNull { it.value == v }
    }
}
