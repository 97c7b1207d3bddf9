package com.dalvebex.share.services

import android.location.Location
import android.os.Environment
import com.dalvebex.share.Peer
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.scenes.main.MainActivity
import com.dalvebex.share.scenes.main.MainController
import com.dalvebex.share.scenes.main.data.SharingState
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import relay.RelayServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** The app and a remote device send files to each other through the relay replacement on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    /**
     * Started when the test class is constructed; JUnit builds a new instance for each test, so
     * each test gets its own relay, which stop shuts down.
     */
    private val relay = RelayServer(37020).apply { start() }
    private lateinit var activity: MainActivity
    private val controller get() = activity.controller as MainController
    /**
     * Stays null until connectRemote runs, and stop disconnects it only when it is set.
     */
    private var remote: Socket? = null

    @After
    fun stop() {
        remote?.disconnect()
        controller.stopService()
        relay.stop()
    }

    /**
     * Holds messages relayed to Bo; its message handler fills the queue from a socket.io thread,
     * and next drains it.
     */
    private val messages = LinkedBlockingQueue<JSONObject>()
    private lateinit var appId: String

    /** Waits for the app's begin and update at the relay, then connects the remote device as Bo. */
    private fun connectRemote() {
        val account = controller.activeAccount
        TestHost.waitFor("the app's begin and update at the relay") {
            // The app counts as registered once the relay holds a device with the app's account
            // uuid, a port and the host 127.0.0.1.
            relay.devices.values.any { it.account["uuid"] == account.uuid && it.port != null && it.host == "127.0.0.1" }
        }
        // The relay's key for that device is the id Bo puts in receiverId.
        appId = relay.devices.entries.single { it.value.account["uuid"] == account.uuid }.key.toString()
        val answers = LinkedBlockingQueue<Any>()
        // A connection of its own, as a second device has; IO.socket shares one per URL otherwise.
        remote = IO.socket("http://127.0.0.1:37020", IO.Options().apply { forceNew = true }).apply {
            // The relay answers Bo's begin with Bo's own id, which is checked against the relay's
            // key for uuid remote.
            on("begin") { answers.add(it[0]) }
            on("message") { messages.add(it[0] as JSONObject) }
            connect()
            emit("begin", JSONObject().put("uuid", "remote").put("name", "Bo").put("avatarCode", 3))
        }
        // Waits at most ten seconds; a null answer fails the assertion below.
        val answer = answers.poll(10, TimeUnit.SECONDS)
        assertEquals(relay.devices.entries.single { it.value.account["uuid"] == "remote" }.key.toString(), answer)
    }

    /**
     * Every frame is addressed to the app by receiverId, and the binary data is added only when it
     * is given.
     */
    private fun send(cmd: Int, params: JSONObject, data: ByteArray? = null) = remote!!.emit("message",
        JSONObject().put("cmd", cmd).put("params", params).put("receiverId", appId).apply { data?.let { put("data", it) } })

    private fun next(): JSONObject {
        var message: JSONObject? = null
        // Polled repeatedly; the first message taken is kept and returned.
        TestHost.waitFor("a relayed message") { messages.poll()?.also { message = it } != null }
        return message!!
    }

    @Test
    fun remoteDeviceSendsAFileThroughTheRelay() {
        activity = TestHost.startMainOnline()
        connectRemote()
        // CHUNK + 3000 bytes are announced with chunkSize CHUNK, so Bo sends two data frames:
        // CHUNK bytes, then 3000.
        val bytes = Random.nextBytes(Peer.CHUNK + 3000)
        val files = JSONArray().put(JSONObject().put("name", "relayed.bin").put("size", bytes.size).put("mimeType", "application/octet-stream"))
        send(100, JSONObject().put("id", "m1").put("files", files).put("senderName", "Bo").put("avatarCode", 3).put("chunkSize", Peer.CHUNK))
        TestHost.waitFor("the request dialog") { runCatching { TestHost.latestDialogView(R.id.accept) }.isSuccess }
        TestHost.latestDialogView(R.id.accept).performClick()
        // Accepting in the dialog makes the app answer 101, with appId as the sender.
        val approve = next()
        assertEquals(101, approve.getInt("cmd"))
        assertEquals(appId, approve.getString("senderId"))

        send(103, JSONObject().put("id", "m1"), bytes.copyOfRange(0, Peer.CHUNK))
        send(103, JSONObject().put("id", "m1"), bytes.copyOfRange(Peer.CHUNK, bytes.size))
        // After the last chunk, the app replies 104 and the file is written to the public
        // Downloads directory under its announced name.
        assertEquals(104, next().getInt("cmd"))
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "relayed.bin")
        assertArrayEquals(bytes, saved.readBytes())
    }

    @Test
    fun appSendsAFileToARemoteDeviceThroughTheRelay() {
        val bytes = Random.nextBytes(Peer.CHUNK + 2500)
        activity = TestHost.startMainOnline(TestHost.shareIntent(TestHost.file("far.bin", bytes)))
        connectRemote()
        // Bo's position and a distance of 100000 are sent, and the relay then marks Bo as located.
        remote!!.emit("location", JSONObject().put("latitude", 46.05).put("longitude", 14.5).put("distance", 100000))
        TestHost.waitFor("the remote device's location") { relay.devices.values.any { it.account["uuid"] == "remote" && it.located } }
        // Play services hands a fix to the callback that ShareService gives it.
        val callback = ShareService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
            .get(controller.shareService) as LocationCallback
        // The app gets a fix about a hundredth of a degree from Bo's position, after which it
        // lists Bo as a remote device.
        callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 46.06; longitude = 14.51 })))
        TestHost.waitFor("the remote device in the list") { controller.model.devices.any { it.isRemote } }

        TestHost.deviceRow(activity).performClick()
        // The request frame reaches Bo as a relayed message with cmd 100.
        val request = next()
        assertEquals(100, request.getInt("cmd"))
        val id = request.getJSONObject("params").getString("id")
        send(101, JSONObject().put("id", id))
        val received = ByteArrayOutputStream()
        // Data frames carry the bytes as a byte array under data, and they are collected until the
        // whole file has arrived.
        while (received.size() < bytes.size) {
            val chunk = next()
            assertEquals(103, chunk.getInt("cmd"))
            received.write(chunk.get("data") as ByteArray)
        }
        assertArrayEquals(bytes, received.toByteArray())
        send(104, JSONObject().put("id", id))
        // Bo's 104 for the request id ends the send and returns the app to Idle.
        TestHost.waitFor("the app back to idle") { controller.model.state is SharingState.Idle }
    }
}
