/*
 * Shows a two-second splash, then opens the main screen if storage holds an active account and the
 * setup screen otherwise. onCreate turns on crash collection, logs the app-open event and starts a
 * WelcomeTimeout with this activity as its listener. WelcomeTimeout then calls onTimeout, which
 * picks the next screen and finishes the splash.
 */
package com.dalvebex.share.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.main.MainActivity
import com.dalvebex.share.scenes.setup.SetupActivity
import com.dalvebex.share.utils.MetricsLogger

class SplashActivity : AppCompatActivity(), WelcomeTimeout.Listener {

    private val storage: KeyValueStorage by lazy {
        KeyValueStorage.SharedPrefs(applicationContext)
    }
    private val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }
    private var welcomeTimeout: WelcomeTimeout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        // The delay is 2000 ms. The timeout holds this activity only weakly, so the pending
        // callback does not keep a destroyed splash alive.
        welcomeTimeout = WelcomeTimeout(2000, this)
        MetricsLogger(firebaseAnalytics).logAppOpened()
        welcomeTimeout!!.start()
    }

    override fun onDestroy() {
        // A splash left before its time opens nothing.
        welcomeTimeout?.cancel()
        super.onDestroy()
    }

    override fun onTimeout() {
        if (hasActiveAccount()) {
            startActivity(Intent(this, MainActivity::class.java))
            overridePendingTransition(0, 0)
        } else {
            startActivity(Intent(this, SetupActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        // Finishing removes the splash from the back stack, so pressing Back on the next screen
        // does not return here.
        finish()
    }

    private fun hasActiveAccount(): Boolean {
        return storage.getString(KeyValueStorage.StringKey.ActiveAccount, "") != ""
    }
}
