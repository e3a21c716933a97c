// Stand-in for Firebase Performance Monitoring's Kotlin extension (com.google.firebase.perf.ktx.performance).
// The real service sends traces to Google's servers, which are not here.
package com.google.firebase.perf.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.FirebasePerformance

val Firebase.performance: FirebasePerformance
    get() = FirebasePerformance.getInstance()
