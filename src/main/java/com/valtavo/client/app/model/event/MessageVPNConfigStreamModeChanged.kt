package com.valtavo.client.app.model.event

import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType

/** Global/smart mode changed. */
class MessageVPNConfigStreamModeChanged(val showToast: Boolean) : VpnEvent(VpnEventType.ON_VPN_CONFIG_STREAM_MODE_CHANGED, "")
