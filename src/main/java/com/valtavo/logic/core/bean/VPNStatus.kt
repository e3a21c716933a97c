/*
 * fromCode returns null for 0, for null and for any other unknown code, so callers must handle the
 * idle case themselves.
 */
package com.valtavo.logic.core.bean

/**
 * The VPN service's states; its idle state 0 has no value here.
 */
enum class VPNStatus(val code: Int) {
    CONNECTING(1), CONNECTED(2), STOPPING(3), STOPPED(4);

    companion object {
        @JvmStatic
        fun fromCode(code: Int?): VPNStatus? = values().firstOrNull { it.code == code }
    }
}
