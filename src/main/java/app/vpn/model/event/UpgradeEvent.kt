package app.vpn.model.event

/** The app must be upgraded: [flag] forces it, [url] is where the new version is. */
class UpgradeEvent(val flag: Boolean, val url: String) : VpnEvent(VpnEventType.ON_VPN_PROXY_NEED_UPGRADE, "")
