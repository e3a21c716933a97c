package com.valtavo.client.app.model.event

import app.vpn.model.event.VpnEvent
import app.vpn.model.event.VpnEventType

/** A server message arrived with the connection; [message] holds its content. */
class MessageSocketConnect(val isConnect: Boolean, content: String) : VpnEvent(VpnEventType.ON_SOCKET_CONNECT, content)
