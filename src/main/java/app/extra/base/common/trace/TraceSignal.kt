/*
 * This is the largest of the trace objects: twenty-four stateless methods, adding dump and hint on
 * top of TraceMarker's set. Each one passes the same fixed tag and an empty message to AppLogger.
 * Call order and call count do not matter. Every call produces one identical log entry, and which
 * method was used cannot be recovered from it.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TraceSignal {
    fun mark() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun ping() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun note() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun tick() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun stamp() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun flag() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun touch() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun trace() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun record() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun report() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun signal() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun emit() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun post() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun write() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun echo() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    /**
     * The explicit AppLogger receiver stops this call from resolving to this object's own log().
     */
    fun log() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun track() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun tag() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun announce() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun beacon() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun probe() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun print() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun dump() { AppLogger.log("CLSPlfTEDBoKEc", "") }
    fun hint() { AppLogger.log("CLSPlfTEDBoKEc", "") }
}
