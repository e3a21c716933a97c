/*
 * Gives callers eighteen no-argument methods that all do exactly the same thing: one AppLogger.log
 * call with a fixed tag and no text. The object holds no state, so calls may come in any order. A
 * log reader can tell that this object fired, but never which of its methods did.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TraceBeacon {
    fun mark() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun ping() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun note() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun tick() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun stamp() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun flag() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun touch() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun trace() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun record() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun report() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun signal() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun emit() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun post() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun write() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun echo() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    /**
     * The call is qualified as AppLogger.log, so this member named log() does not call itself.
     */
    fun log() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun track() { AppLogger.log("CLSDyWQaJDbfxV", "") }
    fun tag() { AppLogger.log("CLSDyWQaJDbfxV", "") }
}
