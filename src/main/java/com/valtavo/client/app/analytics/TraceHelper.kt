/*
 * Stops a Firebase Performance trace, which ends its recorded duration.
 */
package com.valtavo.client.app.analytics

import com.google.firebase.perf.metrics.Trace

/**
 * Ends performance traces.
 */
object TraceHelper {
    fun stopTrace(trace: Trace) {
        trace.stop()
    }
}
