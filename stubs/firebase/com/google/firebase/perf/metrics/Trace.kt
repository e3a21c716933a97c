// Stand-in for Firebase Performance Monitoring's Trace (com.google.firebase.perf.metrics.Trace).
// It keeps its metrics and attributes locally and hands itself to the FirebasePerformance
// stand-in when stopped; nothing is sent anywhere.
package com.google.firebase.perf.metrics

import com.google.firebase.perf.FirebasePerformance

class Trace internal constructor(val name: String, private val owner: FirebasePerformance) {

    private val metrics = LinkedHashMap<String, Long>()

    private val attributeMap = LinkedHashMap<String, String>()

    var startTime = 0L
        private set

    var stopTime = 0L
        private set

    val attributes: Map<String, String>
        @Synchronized get() = LinkedHashMap(attributeMap)

    @Synchronized
    fun start() {
        // A second start() resets the start time here; the real Trace ignores a second start().
        startTime = System.currentTimeMillis()
    }

    /** Ends the trace once; a trace that was never started is not recorded. */
    fun stop() {
        synchronized(this) {
            if (startTime == 0L || stopTime != 0L) return
            stopTime = System.currentTimeMillis()
        }
        owner.record(this)
    }

    @Synchronized
    fun incrementMetric(metricName: String, incrementBy: Long) {
        // Counts even before start() or after stop(), which the real Trace ignores.
        metrics[metricName] = (metrics[metricName] ?: 0L) + incrementBy
    }

    @Synchronized
    fun getLongMetric(metricName: String): Long = metrics[metricName] ?: 0L

    @Synchronized
    fun putAttribute(attribute: String, value: String) {
        attributeMap[attribute] = value
    }

    @Synchronized
    fun getAttribute(attribute: String): String? = attributeMap[attribute]

    internal fun metrics(): Map<String, Long> = synchronized(this) { LinkedHashMap(metrics) }
}
