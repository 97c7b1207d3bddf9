/*
 * Checks LAN discovery on the main screen. The test broadcasts JSON beacons over UDP to the
 * loopback broadcast address and watches the controller's device list and the lobby message. A
 * beacon with this device's own UUID must be ignored, and a device unseen for 15 s must be
 * dropped. A command 201 beacon removes the device at once. The @After stop shuts the service down
 * so that its sockets do not outlive the test.
 */
package com.dalvebex.share.scenes.main

import android.view.View
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private lateinit var activity: MainActivity

    private fun beacon(cmd: Int, params: JSONObject) {
        // A beacon is a JSON object with "cmd" and "params", sent as the bytes of its string form.
        val data = JSONObject().put("cmd", cmd).put("params", params).toString().toByteArray()
        DatagramSocket().use {
            it.broadcast = true
            // Broadcast is switched on because the target is a broadcast address; 32555 is the
            // port the app's listener must be bound to.
            it.send(DatagramPacket(data, data.size, InetAddress.getByName("127.255.255.255"), 32555))
        }
    }

    @After
    fun stop() {
        (activity.controller as MainController).stopService()
    }

    @Test
    fun beaconListsOtherDeviceAndClosingBeaconDropsIt() {
        val account = TestHost.storeAccount()
        TestHost.connectWifi()
        activity = TestHost.start(MainActivity::class.java)
        val controller = activity.controller as MainController
        TestHost.networkAvailable()
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
        val lobby = activity.findViewById<View>(R.id.lobby_message)

        val other = JSONObject().put("uuid", "other").put("name", "Bo").put("avatarCode", 3)
            .put("host", "127.0.0.1").put("port", 4000)
        TestHost.waitFor("the other device") {
            // Beacons are resent on every waitFor round, since one sent before the listener is
            // bound is simply lost.
            beacon(200, other)
            // This copy carries this device's own UUID; the assertion below lists only one name,
            // so it must be ignored.
            beacon(200, JSONObject(other.toString()).put("uuid", account.uuid))
            controller.model.devices.isNotEmpty()
        }
        assertEquals(listOf("Bo"), controller.model.devices.map { it.name })
        assertEquals(View.GONE, lobby.visibility)

        // A device that stops beaconing is dropped once unseen for 15 s.
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        // Backdates lastSeen by 15 s instead of sleeping, so that advancing the looper 15 s lets
        // the periodic check find the device stale.
        controller.model.devices.single().lastSeen -= 15_000
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS)
        assertEquals(emptyList<String>(), controller.model.devices.map { it.name })

        TestHost.waitFor("the device again") {
            beacon(200, other)
            controller.model.devices.isNotEmpty()
        }
        TestHost.waitFor("the device to leave") {
            beacon(201, JSONObject().put("uuid", "other"))
            controller.model.devices.isEmpty()
        }
        assertEquals(View.VISIBLE, lobby.visibility)
    }
}
