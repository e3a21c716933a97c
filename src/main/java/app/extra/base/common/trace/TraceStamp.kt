/*
 * Twenty-two no-argument methods share a single body: one AppLogger.log call carrying this
 * object's fixed tag and an empty message. The object keeps nothing between calls, so they may
 * happen in any order and from any caller. The method set matches TraceMarker's. Only the tag
 * separates this object's output from that object's.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TraceStamp {
    fun mark() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun ping() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun note() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun tick() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun stamp() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun flag() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun touch() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun trace() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun record() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun report() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun signal() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun emit() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun post() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun write() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun echo() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    /**
     * The AppLogger prefix sends this to the shared logger; an unqualified log(...) call would
     * bind to this member instead.
     */
    fun log() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun track() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun tag() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun announce() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun beacon() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun probe() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
    fun print() { AppLogger.log("CLSQFKbAyfxkaetXfaRmp", "") }
}
