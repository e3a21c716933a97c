/*
 * Twenty stateless methods, the common eighteen plus announce and beacon, each write this object's
 * fixed tag with an empty message via AppLogger. Nothing is passed in or returned. Because every
 * body is identical, renaming or swapping calls between these methods leaves the log output
 * unchanged.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TraceTick {
    fun mark() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun ping() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun note() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun tick() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun stamp() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun flag() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun touch() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun trace() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun record() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun report() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun signal() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun emit() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun post() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun write() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun echo() { AppLogger.log("CLSUvwkcrEQCG", "") }
    /**
     * The explicit AppLogger receiver prevents this member from calling itself.
     */
    fun log() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun track() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun tag() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun announce() { AppLogger.log("CLSUvwkcrEQCG", "") }
    fun beacon() { AppLogger.log("CLSUvwkcrEQCG", "") }
}
