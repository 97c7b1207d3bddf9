/*
 * Runs three refresh triggers through one shared check: pull to refresh, a WiFi state broadcast
 * and a new default network. Each test starts MainActivity online, reads the app server's port,
 * picks a file and fires the trigger. It then expects the server on a different port and the state
 * still FilePicked.
 */
package com.dalvebex.share.scenes.main

import android.content.Intent
import android.net.wifi.WifiManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dalvebex.share.Peer
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.main.data.SharingState
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Each way of refreshing restarts the server on a new port and keeps the picked files. */
@RunWith(RobolectricTestRunner::class)
class RefreshTest {
    private lateinit var activity: MainActivity
    private val controller get() = activity.controller as MainController

    @After
    fun stop() = controller.stopService()

    private fun refreshedBy(trigger: () -> Unit) {
        activity = TestHost.startMainOnline()
        // The port is looked up by the app's AppUUID from storage, and the old value is kept to
        // compare against after the refresh.
        val uuid = TestHost.storage().getString(KeyValueStorage.StringKey.AppUUID, "")
        val before = Peer.appServerPort(uuid)
        controller.model.filesData.add(com.dalvebex.share.scenes.main.data.NSFile(TestHost.file("a.txt", ByteArray(3)).path, 3))
        controller.setFilesPicked(controller.model.filesData, true)
        trigger()
        // Moves the main looper clock on by one second and runs everything posted up to then, so a
        // delayed restart also gets to run.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        // Because the old port is passed as notPort, the lookup expects the server to have moved
        // to another port.
        Peer.appServerPort(uuid, notPort = before)
        assertTrue(controller.model.state is SharingState.FilePicked)
    }

    @Test
    fun pullToRefresh() = refreshedBy {
        val layout = activity.findViewById<SwipeRefreshLayout>(R.id.devices_refresher)
        // SwipeRefreshLayout keeps its listener in the private field mListener; reading that field
        // by reflection lets the test call onRefresh just as a finished swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun wifiStateChange() = refreshedBy {
        activity.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED))
        // Receivers get the broadcast only when the main looper runs.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun newDefaultNetwork() = refreshedBy { TestHost.networkAvailable() }
}
