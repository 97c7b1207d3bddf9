package com.dalvebex.share

import org.json.JSONArray
import org.json.JSONObject
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The other device, played by a test: the app's wire protocol written from its description.
 * A frame is a little-endian int of what follows, a little-endian int of the metadata length, the
 * metadata JSON and the data bytes.
 */
object Peer {
    const val CHUNK = 1024 * 1024

    fun frame(cmd: Int, params: JSONObject, data: ByteArray = ByteArray(0)): ByteArray {
        val metadata = JSONObject().put("cmd", cmd).put("params", params).toString().toByteArray()
        return ByteBuffer.allocate(8 + metadata.size + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(4 + metadata.size + data.size).putInt(metadata.size).put(metadata).put(data).array()
    }

    class Frame(val cmd: Int, val params: JSONObject, val data: ByteArray)

    fun read(socket: Socket): Frame {
        val input = DataInputStream(socket.getInputStream())
        val header = ByteArray(8).also { input.readFully(it) }
        val sizes = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val total = sizes.int
        val metadata = ByteArray(sizes.int).also { input.readFully(it) }
        val data = ByteArray(total - 4 - metadata.size).also { input.readFully(it) }
        val json = JSONObject(String(metadata))
        return Frame(json.getInt("cmd"), json.getJSONObject("params"), data)
    }

    /** Reads the next frame while the app's main looper runs. */
    fun await(socket: Socket): Frame {
        var frame: Frame? = null
        val reader = Thread { frame = read(socket) }.apply { start() }
        TestHost.waitFor("a frame from the app") { !reader.isAlive }
        return frame!!
    }

    fun fileRequest(id: String, files: Map<String, ByteArray>, sender: String = "Bo"): ByteArray {
        val list = JSONArray()
        files.forEach { (name, bytes) ->
            list.put(JSONObject().put("name", name).put("size", bytes.size).put("mimeType", "application/octet-stream"))
        }
        return frame(100, JSONObject().put("id", id).put("files", list).put("senderName", sender)
            .put("avatarCode", 3).put("chunkSize", CHUNK))
    }

    fun beacon(cmd: Int, params: JSONObject) {
        val data = JSONObject().put("cmd", cmd).put("params", params).toString().toByteArray()
        DatagramSocket().use {
            it.broadcast = true
            it.send(DatagramPacket(data, data.size, InetAddress.getByName("127.255.255.255"), 32555))
        }
    }

    fun deviceParams(uuid: String, port: Int, name: String = "Bo") = JSONObject().put("uuid", uuid)
        .put("name", name).put("avatarCode", 3).put("host", "127.0.0.1").put("port", port)

    /** Listens for the app's own beacon and returns the port of its server, other than notPort. */
    fun appServerPort(appUuid: String, notPort: Int = -1): Int {
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(32555))
            socket.soTimeout = 10_000
            while (true) {
                val packet = DatagramPacket(ByteArray(15000), 15000)
                socket.receive(packet)
                val json = JSONObject(String(packet.data, 0, packet.length))
                val params = json.getJSONObject("params")
                if (json.getInt("cmd") == 200 && params.getString("uuid") == appUuid && params.getInt("port") != notPort) {
                    return params.getInt("port")
                }
            }
        }
    }
}
