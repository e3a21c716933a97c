package com.valtavo.client.app.model.event

import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType

/** The selected line changed; [message] holds the new country code ("00" = auto). */
class MessageVPNConfigLineChanged(val showToast: Boolean, code: String) : VpnEvent(VpnEventType.ON_VPN_CONFIG_LINE_CHANGED, code)
