/*
 * Offers the same set of tag-only log calls as the sibling trace objects, plus announce(). Each
 * method sends one fixed tag and empty text to AppLogger. Since there is no state and no argument,
 * any method can replace any other without changing the output. Only switching to a different
 * object changes the tag that gets written.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TraceFlag {
    fun mark() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun ping() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun note() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun tick() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun stamp() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun flag() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun touch() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun trace() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun record() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun report() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun signal() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun emit() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun post() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun write() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun echo() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    /**
     * The AppLogger prefix matters here: an unqualified log(...) call inside this object would
     * resolve to this zero-argument member.
     */
    fun log() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun track() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun tag() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
    fun announce() { AppLogger.log("CLSaHgCExkYJwexkemxTHD", "") }
}
