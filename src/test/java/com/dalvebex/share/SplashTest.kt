/*
 * Drives SplashActivity under Robolectric and checks which screen it hands off to. A first launch
 * with no stored account goes to Setup, and a stored ActiveAccount goes to Main. Leaving with Back
 * before the timer fires starts nothing. Each test works on the application's SharedPrefs-backed
 * KeyValueStorage, which Robolectric gives each test fresh.
 */
package com.dalvebex.share

import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.scenes.main.MainActivity
import com.dalvebex.share.scenes.setup.SetupActivity
import com.dalvebex.share.splash.SplashActivity
import com.dalvebex.share.utils.ui.ProfileAvatar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private val app = RuntimeEnvironment.getApplication()
    private val storage = KeyValueStorage.SharedPrefs(app)

    private fun nextScreenAfterSplash(): String {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the paused main-looper clock by the splash's 2 s so that its delayed handoff
        // runs.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertTrue(splash.isFinishing)
        return shadowOf(app).nextStartedActivity.component!!.className
    }

    @Test
    fun firstLaunchStoresAppUuidAndOpensSetup() {
        // The UUID is read before any activity is built, so it must already be written when the
        // application itself is created.
        assertTrue(storage.getString(KeyValueStorage.StringKey.AppUUID, "").isNotEmpty())
        assertEquals(SetupActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun storedAccountOpensMain() {
        val account = ActiveAccount("Ana", ProfileAvatar.CAT, "uuid-1")
        storage.putString(KeyValueStorage.StringKey.ActiveAccount, account.toJSON().toString())
        assertEquals(MainActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun splashLeftWithBackBeforeItsTimeOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        splash.get().onBackPressed()
        // The activity is destroyed before the clock moves, which shows that the pending handoff
        // does not fire once the splash is gone.
        splash.pause().stop().destroy()
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
