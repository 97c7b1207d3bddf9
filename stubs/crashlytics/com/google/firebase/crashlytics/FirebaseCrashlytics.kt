// Stand-in for Firebase Crashlytics, which no registry here serves. Crash reporting is a remote
// service: this keeps only the call that the app makes and reports nothing anywhere.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {

    /**
     * Empty here, unlike Crashlytics, which stores this setting and toggles collection.
     */
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
