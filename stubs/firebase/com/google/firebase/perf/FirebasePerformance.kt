// Stand-in for Firebase Performance Monitoring (com.google.firebase.perf.FirebasePerformance).
// The real service uploads traces to Google's servers, which are not here: this one keeps the
// stopped traces in memory and writes each to the Android log. No network.
package com.google.firebase.perf

import android.util.Log
import com.google.firebase.perf.metrics.Trace
import java.util.Collections

class FirebasePerformance private constructor() {

    private val stopped: MutableList<Trace> = Collections.synchronizedList(ArrayList())

    fun newTrace(traceName: String): Trace = Trace(traceName, this)

    /** The traces stopped so far, oldest first. */
    fun stoppedTraces(): List<Trace> = synchronized(stopped) { ArrayList(stopped) }

    internal fun record(trace: Trace) {
        stopped.add(trace)
        Log.i("FirebasePerformance", "trace ${trace.name}: metrics=${trace.metrics()} attributes=${trace.attributes}")
    }

    companion object {
        private val instance = FirebasePerformance()

        @JvmStatic
        fun getInstance(): FirebasePerformance = instance
    }
}
