/* Stand-in for Firebase Crashlytics (crash reports need a cloud project): keeps and logs the exceptions. */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    val exceptions = mutableListOf<Throwable>()

    fun recordException(e: Throwable) {
        exceptions += e
        Log.w("FirebaseCrashlytics", e)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
