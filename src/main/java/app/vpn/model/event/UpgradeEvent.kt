package app.vpn.model.event

/** The app must be upgraded: [force] forces it, [url] is where the new version is. */
class UpgradeEvent(val force: Boolean, val url: String) : VpnEvent(VpnEventType.ON_VPN_PROXY_NEED_UPGRADE, "")
