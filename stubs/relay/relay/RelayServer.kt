// Stand-in for the relay server behind ShareService.RELAY_URL, which cannot be had here. It speaks
// the Socket.IO events that ShareService and SocketServerListener use, on netty-socketio:
// begin (answered with the client's id), update, location (answered by list), request_info
// (answered by requested_info) and message (forwarded to receiverId with senderId).
package relay

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.protocol.JacksonJsonSupport
import io.netty.buffer.ByteBufInputStream
import io.netty.buffer.Unpooled
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class RelayServer(port: Int) {

    /** What a connected device told the relay about itself; its events may arrive in any order. */
    class Device {
        var account: Map<*, *> = emptyMap<Any, Any>()
        var host: Any? = null
        var port: Any? = null
        var latitude = 0.0
        var longitude = 0.0
        var located = false
    }

    val devices = ConcurrentHashMap<UUID, Device>()

    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        this.port = port
        socketConfig.isReuseAddress = true
        // The app sends files in 1 MiB chunks, about 1.4 MB once written as Base64.
        maxFramePayloadLength = 64 * 1024 * 1024
        maxHttpContentLength = 64 * 1024 * 1024
        jsonSupport = AttachmentJsonSupport()
    })

    init {
        server.addDisconnectListener { devices.remove(it.sessionId) }
        on("begin") { client, data ->
            device(client).account = data
            client.sendEvent("begin", client.sessionId.toString())
        }
        on("update") { client, data ->
            device(client).apply {
                this.host = data["host"]
                this.port = data["port"]
            }
        }
        on("location") { client, data ->
            val device = device(client)
            device.latitude = (data["latitude"] as Number).toDouble()
            device.longitude = (data["longitude"] as Number).toDouble()
            device.located = true
            val distance = (data["distance"] as Number).toDouble()
            val near = devices.filter { (id, other) ->
                id != client.sessionId && other.located && metres(device, other) <= distance
            }
            client.sendEvent("list", near.map { (id, other) -> describe(id, other) })
        }
        on("request_info") { client, data ->
            val uuids = (data["uuids"] as List<*>).toSet()
            val known = devices.filter { it.value.account["uuid"] in uuids }
            client.sendEvent("requested_info", known.map { (id, other) ->
                describe(id, other) + mapOf("host" to other.host, "port" to other.port)
            })
        }
        on("message") { client, data ->
            val receiver = runCatching { UUID.fromString(data["receiverId"] as String) }.getOrNull()
            // Bytes arrive as the Base64 text netty-socketio puts in place of an attachment; they
            // leave as bytes again.
            val bytes = (data["data"] as? String)?.let { mapOf("data" to Base64.getDecoder().decode(it)) }.orEmpty()
            server.getClient(receiver)?.sendEvent("message", data + bytes + ("senderId" to client.sessionId.toString()))
        }
    }

    private fun device(client: SocketIOClient) = devices.computeIfAbsent(client.sessionId) { Device() }

    /** Every event is acknowledged with a value, as the app reads ackData[0]. */
    private fun on(event: String, handle: (SocketIOClient, Map<*, *>) -> Unit) {
        server.addEventListener(event, Map::class.java) { client, data, ack ->
            handle(client, data)
            if (ack.isAckRequested) ack.sendAckData("ok")
        }
    }

    private fun describe(id: UUID, device: Device) = mapOf(
        "uuid" to device.account["uuid"],
        "name" to device.account["name"],
        "avatarCode" to device.account["avatarCode"],
        "socketId" to id.toString()
    )

    private fun metres(a: Device, b: Device): Double {
        val radius = 6_371_000.0
        val dLat = Math.toRadians(b.latitude - a.latitude)
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) +
            cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).pow(2)
        return 2 * radius * asin(sqrt(h))
    }

    fun start() = server.start()

    fun stop() = server.stop()
}

/**
 * netty-socketio writes a binary attachment into the packet as Base64 broken into lines, which
 * its JSON reader refuses; the line breaks are dropped before reading. JSON text holds no raw line
 * break inside a string otherwise.
 */
private class AttachmentJsonSupport : JacksonJsonSupport() {
    override fun <T> readValue(namespaceName: String, src: ByteBufInputStream, valueType: Class<T>): T {
        val text = src.readAllBytes().filter { it != '\n'.code.toByte() && it != '\r'.code.toByte() }.toByteArray()
        return super.readValue(namespaceName, ByteBufInputStream(Unpooled.wrappedBuffer(text)), valueType)
    }
}

/** Starts the relay on 127.0.0.1 at the given port (37020 by default) until the process ends. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 37020
    RelayServer(port).start()
    println("Relay listening on http://127.0.0.1:$port")
    Thread.currentThread().join()
}
