package app.vpn.model.event

/** Seconds the VPN service may still stay connected. */
class TimerLeftEvent(val timeLeft: Long) : VpnEvent(VpnEventType.ON_VPN_TIME_LEFT_CHANGED, "")
