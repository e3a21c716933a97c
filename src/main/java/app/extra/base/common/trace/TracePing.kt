/*
 * Nineteen no-argument methods send this object's fixed tag with empty text to AppLogger. The set
 * is the common eighteen plus announce(). There is no shared state or required call order.
 * Repeated calls simply produce repeated identical log lines. The method name never reaches the
 * log, so the tag alone identifies the source.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TracePing {
    fun mark() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun ping() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun note() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun tick() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun stamp() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun flag() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun touch() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun trace() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun record() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun report() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun signal() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun emit() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun post() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun write() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun echo() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    /**
     * This body is written as AppLogger.log, so it calls the logger, not this same-named method.
     */
    fun log() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun track() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun tag() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
    fun announce() { AppLogger.log("CLSTfntEFxlLXcWUchoQghk", "") }
}
