/*
 * Eighteen methods with identical bodies write one fixed tag and empty text through AppLogger. No
 * fields are kept, nothing is returned, and no argument flows in. Any method can stand in for any
 * other. Output differs from the sibling trace objects only by the tag string each object passes.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TraceProbe {
    fun mark() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun ping() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun note() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun tick() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun stamp() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun flag() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun touch() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun trace() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun record() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun report() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun signal() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun emit() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun post() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun write() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun echo() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    /**
     * Qualified as AppLogger.log, so this member named log() cannot re-enter itself.
     */
    fun log() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun track() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
    fun tag() { AppLogger.log("CLSFpgRrCGhFqiZaEUYmLCb", "") }
}
