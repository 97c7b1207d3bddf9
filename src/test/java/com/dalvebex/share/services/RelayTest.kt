package com.dalvebex.share.services

import android.os.Environment
import com.dalvebex.share.Peer
import com.dalvebex.share.R
import com.dalvebex.share.TestHost
import com.dalvebex.share.scenes.main.MainActivity
import com.dalvebex.share.scenes.main.MainController
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import relay.RelayServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The app reaches a remote device through the relay replacement on 127.0.0.1 (J12). */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val relay = RelayServer(37020).apply { start() }
    private lateinit var activity: MainActivity
    private var remote: Socket? = null

    @After
    fun stop() {
        remote?.disconnect()
        (activity.controller as MainController).stopService()
        relay.stop()
    }

    @Test
    fun remoteDeviceSendsAFileThroughTheRelay() {
        activity = TestHost.startMainOnline()
        val account = (activity.controller as MainController).activeAccount
        TestHost.waitFor("the app's begin and update at the relay") {
            relay.devices.values.any { it.account["uuid"] == account.uuid && it.port != null && it.host == "127.0.0.1" }
        }
        val appId = relay.devices.entries.single { it.value.account["uuid"] == account.uuid }.key.toString()

        val messages = LinkedBlockingQueue<JSONObject>()
        val answers = LinkedBlockingQueue<Any>()
        // A connection of its own, as a second device has; IO.socket shares one per URL otherwise.
        remote = IO.socket("http://127.0.0.1:37020", IO.Options().apply { forceNew = true }).apply {
            on("begin") { answers.add(it[0]) }
            on("message") { messages.add(it[0] as JSONObject) }
            connect()
            emit("begin", JSONObject().put("uuid", "remote").put("name", "Bo").put("avatarCode", 3))
        }
        answers.poll(10, TimeUnit.SECONDS)
        fun send(cmd: Int, params: JSONObject, data: ByteArray? = null) = remote!!.emit("message",
            JSONObject().put("cmd", cmd).put("params", params).put("receiverId", appId).apply { data?.let { put("data", it) } })
        fun next(): JSONObject {
            var message: JSONObject? = null
            TestHost.waitFor("a relayed message") { messages.poll()?.also { message = it } != null }
            return message!!
        }

        val bytes = ByteArray(3000) { (it % 251).toByte() }
        val files = JSONArray().put(JSONObject().put("name", "relayed.bin").put("size", bytes.size).put("mimeType", "application/octet-stream"))
        send(100, JSONObject().put("id", "m1").put("files", files).put("senderName", "Bo").put("avatarCode", 3).put("chunkSize", Peer.CHUNK))
        TestHost.waitFor("the request dialog") { runCatching { TestHost.latestDialogView(R.id.accept) }.isSuccess }
        TestHost.latestDialogView(R.id.accept).performClick()
        val approve = next()
        assertEquals(101, approve.getInt("cmd"))
        assertEquals(appId, approve.getString("senderId"))

        send(103, JSONObject().put("id", "m1"), bytes)
        assertEquals(104, next().getInt("cmd"))
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "relayed.bin")
        assertArrayEquals(bytes, saved.readBytes())
    }
}
