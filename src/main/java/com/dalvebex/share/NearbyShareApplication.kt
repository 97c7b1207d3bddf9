/*
 * On startup, makes sure the app has a stored random UUID and reports it to Firebase Analytics as
 * the user id.
 */
package com.dalvebex.share

import androidx.multidex.MultiDexApplication

import com.google.firebase.analytics.FirebaseAnalytics
import com.dalvebex.share.db.KeyValueStorage

import java.util.UUID

class NearbyShareApplication: MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        val sharedPrefs = KeyValueStorage.SharedPrefs(this)
        val firebaseAnalytics =
            FirebaseAnalytics.getInstance(this)

        val existingAppUUID =
            sharedPrefs.getString(KeyValueStorage.StringKey.AppUUID, "")
        // An empty stored value means no id has been saved yet, so a new one is made and reported
        // only then. Later launches keep the saved value and do not call setUserId.
        if (existingAppUUID.isEmpty()) {
            val appUUID = UUID.randomUUID().toString()
            sharedPrefs
                .putString(KeyValueStorage.StringKey.AppUUID, appUUID)
            firebaseAnalytics.setUserId(appUUID)
        }
    }
}
