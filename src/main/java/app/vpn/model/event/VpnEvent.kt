/*
 * Base class holding an event type and a message; toString shows both.
 */
package app.vpn.model.event

/**
 * Base of every event posted on the EventBus; subscribers switch on [type] and cast.
 */
open class VpnEvent(val type: VpnEventType, val message: String) {
    override fun toString(): String = "VpnEvent(type=$type, message=$message)"
}
