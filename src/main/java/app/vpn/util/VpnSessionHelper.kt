/*
 * Writes the BUTTON stop style under KEY_VPN_STOP_STYLE, the key that AliveLogApi.Request reads
 * back as stopStyle for the session report.
 */
package app.vpn.util

import com.valtavo.logic.core.application.ADFreeBaseApplication
import com.valtavo.logic.core.bean.VPNActionStopStyle

/**
 * Session keys kept in storage for the VPN session report (ProxyServiceManager.uploadVpnAliveStatus).
 */
object VpnSessionHelper {
    /** Marks the current session as stopped by the user. */
    fun onManualStop() {
        ADFreeBaseApplication.storage.putString("KEY_VPN_STOP_STYLE", VPNActionStopStyle.BUTTON.value)
    }
}
