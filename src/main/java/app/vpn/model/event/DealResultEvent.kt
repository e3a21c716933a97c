/*
 * Carries the error code and, when the engine's error parsed, its ProxyErrorInfo; toString prints
 * all three fields.
 */
package app.vpn.model.event

import app.vpn.model.ProxyErrorInfo

/**
 * A failed deal with the VPN service: [message] is the status text, [code] the error code.
 */
class DealResultEvent(message: String, val code: Int, val info: ProxyErrorInfo?) :
    VpnEvent(VpnEventType.ON_VPN_PROXY_DEAL_FAILED, message) {
    override fun toString(): String = "DealResultEvent(message=$message, code=$code, info=$info)"
}
