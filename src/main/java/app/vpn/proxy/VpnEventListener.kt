package app.vpn.proxy

import app.vpn.model.event.ProxyEvent

/**
 * Listener for proxy events.
 */
interface VpnEventListener {
    /**
     * Called with each ProxyEvent delivered to this listener.
     */
    fun onEvent(event: ProxyEvent)
}
