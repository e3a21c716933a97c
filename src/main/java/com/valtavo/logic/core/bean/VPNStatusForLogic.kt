/*
 * isReady is true for the two VPN kinds and false for GENERAL.
 */
package com.valtavo.logic.core.bean

/** Connection kind as the app logic sees it: none, plain VPN or boosted VPN. */
enum class VPNStatusForLogic {
    GENERAL, VPN, BOOST;

    val isReady: Boolean
        get() = this == VPN || this == BOOST
}
