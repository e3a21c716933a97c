/*
 * Twenty-two interchangeable methods write this object's single tag through AppLogger. The set
 * adds announce, beacon, probe and print to the common eighteen. Nothing is stored between calls,
 * and no call depends on another having run first. Callers pick an object to choose the tag. Which
 * method they pick has no effect on what is logged.
 */
package app.extra.base.common.trace

import app.core.base.common.util.AppLogger

// Every call writes this object's tag with an empty message
object TraceMarker {
    /**
     * Takes no input, so the resulting log line can carry no caller data, only the tag.
     */
    fun mark() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun ping() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun note() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun tick() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun stamp() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun flag() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun touch() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun trace() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun record() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun report() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun signal() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun emit() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun post() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun write() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun echo() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    /**
     * Qualifying the target with AppLogger keeps this same-named member from recursing.
     */
    fun log() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun track() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun tag() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun announce() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun beacon() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun probe() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
    fun print() { AppLogger.log("CLSDwVMReJwqEcOSyyIaAuk", "") }
}
