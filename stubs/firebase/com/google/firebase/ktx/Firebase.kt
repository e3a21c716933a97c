// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase, firebase-common-ktx).
// Firebase needs Google's servers and Play services, which are not here.
package com.google.firebase.ktx

/** Receiver of the Firebase product extensions, such as `Firebase.performance`. */
object Firebase
