package app.vpn.model.event

/**
 * Whether the VPN service reported that its proxy started; false again once it is torn down.
 */
data class ServiceState(var isStarted: Boolean = false)
