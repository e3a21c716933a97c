package app.vpn.model.event

/** Traffic moved by the VPN, formatted for display and in bytes. */
class TrafficEvent(val upload: String, val download: String, val uploadBytes: Long, val downloadBytes: Long) :
    VpnEvent(VpnEventType.ON_VPN_TRAFFIC_CHANGED, "")
