/*
 * Eighteen stateless methods each forward one fixed tag and an empty message to AppLogger. Every
 * body is the same, so the only thing a caller chooses is the object, and with it the tag. Calls
 * can happen in any order and any number of times; each one yields exactly one AppLogger.log call.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TraceNote {
    fun mark() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun ping() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun note() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun tick() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun stamp() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun flag() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun touch() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun trace() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun record() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun report() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun signal() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun emit() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun post() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun write() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun echo() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    /**
     * Because of the explicit AppLogger receiver, this call reaches the shared logger rather than
     * this object's own log().
     */
    fun log() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun track() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
    fun tag() { AppLogger.log("CLSYyWAYRzKONvhmDnXTBtU", "") }
}
