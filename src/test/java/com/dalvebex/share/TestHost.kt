package com.dalvebex.share

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.utils.ui.ProfileAvatar
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

/**
 * What Android (the host) does around the app in tests: stored state, the Wi-Fi address, the
 * default network, and running the main looper while background threads work.
 */
object TestHost {
    val app: Context get() = RuntimeEnvironment.getApplication()

    fun storage() = KeyValueStorage.SharedPrefs(app)

    fun storeAccount(name: String = "Ana", avatar: ProfileAvatar = ProfileAvatar.CAT): ActiveAccount {
        val uuid = storage().getString(KeyValueStorage.StringKey.AppUUID, "")
        return ActiveAccount(name, avatar, uuid).also {
            storage().putString(KeyValueStorage.StringKey.ActiveAccount, it.toJSON().toString())
        }
    }

    /** The Wi-Fi connection gives this device the loopback address. */
    fun connectWifi() {
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    /** Android reports a default network to every registered callback. */
    fun networkAvailable() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
    }

    fun <T : Activity> start(activity: Class<T>): T = Robolectric.buildActivity(activity).setup().get()

    /** Runs the main looper until the condition holds, while other threads work. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }
}
