/*
 * Coordinates sharing between devices over two paths: the local network, through broadcast and
 * discovery threads plus a TCP server and client, and a Socket.IO relay at RELAY_URL.
 * registerService opens a server socket and broadcasts this device's host, port, name, avatar and
 * uuid, while discoverServices listens for such broadcasts from others. startSocketIOConnection
 * joins the relay and, once the relay answers begin, starts location updates whose callback
 * reports the position back to it. Messages arriving from the relay, the TCP server or the TCP
 * client are turned into CMDList values and passed to eventListener. sendRequest sends either
 * through the relay or as a length-prefixed TCP frame.
 */
package com.dalvebex.share.services

import android.location.Location
import android.util.Log
import com.github.kittinunf.result.Result
import com.github.nkzawa.emitter.Emitter
import com.github.nkzawa.socketio.client.Ack
import com.github.nkzawa.socketio.client.IO
import com.github.nkzawa.socketio.client.Socket
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.IHostActivity
import com.dalvebex.share.R
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.ShareEventParser
import com.dalvebex.share.utils.UIMessage
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Formatter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ShareService(private val host: IHostActivity) {

    private var broadcastThread: BroadcastThread? = null
    private var discoveryThread: DiscoveryThread? = null
    private var server: TcpServer? = null
    private var client: TcpClient? = null
    private var socket: Socket? = null
    private var lastLocation: Location? = null
    /**
     * Receives every parsed event, device list and user-facing error; the callbacks call it with
     * ?. and drop events while it is null, but discoverServices dereferences it with !! and throws
     * if it is unset.
     */
    var eventListener: ShareEventListener? = null

    companion object {
        const val SERVICE_TYPE = "_drop-connect._tcp."
        const val SERVICE_TAG = "NearbyShareLog"
        // Beacon address and relay URL: settings (system properties) that runs and tests point at
        // this machine; the defaults are the real ones.
        val BROADCAST_IP: String = System.getProperty("share.broadcastIp", "255.255.255.255")
        val RELAY_URL: String = System.getProperty("share.relayUrl", "https://socket.example")
        const val BROADCAST_PORT = 32555
        const val BROADCAST_FREQUENCY = 2000L
        /**
         * Worked value: 2000 * 30 / 4 = 15000 ms, evaluated at compile time in Long arithmetic.
         */
        const val BROADCAST_TIMEOUT: Long = BROADCAST_FREQUENCY * 30 / 4
        /**
         * Listeners are registered only for begin, message, list and requested_info; update,
         * request_info and location are only emitted.
         */
        const val BEGIN_SOCKET_EVENT = "begin"
        const val LIST_SOCKET_EVENT = "list"
        const val UPDATE_SOCKET_EVENT = "update"
        const val MESSAGE_SOCKET_EVENT = "message"
        const val REQUEST_INFO_SOCKET_EVENT = "request_info"
        const val REQUESTED_INFO_SOCKET_EVENT = "requested_info"
        const val LOCATION_SOCKET_EVENT = "location"
    }

    /**
     * REGISTER stops the broadcast thread, DISCOVERY the discovery thread and BOTH stops both;
     * stopService releases the multicast lock after any of the three.
     */
    enum class StopCommand {
        BOTH,
        DISCOVERY,
        REGISTER
    }

    /**
     * Starts a thread that listens for the presence of other devices.
     */
    fun discoverServices() {
        // Each call replaces the stored reference, and stopService(DISCOVERY) stops only the most
        // recently started thread.
        discoveryThread = DiscoveryThread(eventListener!!)
        Thread(discoveryThread).start()
    }

    fun startSocketIOConnection(activeAccount: ActiveAccount) {
        // Work runs on a separate thread so that creating and connecting the socket stays off the
        // caller's thread.
        Thread(Runnable {
            try {
                socket = IO.socket(RELAY_URL)
            } catch (e: Exception) {
                // IO.socket throws when the URL cannot be parsed; socket then stays null and the
                // rest of the block is skipped, so no listener is registered and nothing is
                // emitted.
                socket = null
            }
            if(socket != null) {
                Log.e("SOCKET.IO", "Socket Created")
                if (socket != null) {
                    socket?.on(BEGIN_SOCKET_EVENT, socketListener.onBegin)
                    socket?.on(MESSAGE_SOCKET_EVENT, socketListener.onMessage)
                    socket?.on(LIST_SOCKET_EVENT, socketListener.onList)
                    socket?.on(REQUESTED_INFO_SOCKET_EVENT, socketListener.onRequestedInfo)

                    socket?.on(Socket.EVENT_CONNECT, Emitter.Listener {
                        Log.e("SOCKET.IO", "Socket Connected!!!")
                    })

                    socket?.on(Socket.EVENT_CONNECT_ERROR, Emitter.Listener { e ->
                        Log.e("SOCKET.IO", "Connecting Error: " + (e[0] as? Exception)?.toString())
                    })
                    socket?.connect()

                    // The begin payload is the account's JSON; its ack logs the first element or
                    // an empty string when the ack carries none.
                    val json = activeAccount.toJSON()
                    socket?.emit(BEGIN_SOCKET_EVENT, json, Ack { ackData -> Log.e("SOCKET.IO", "begin: ackData " + (if(ackData.isNotEmpty()) ackData[0] else ""))})

                    val deviceIp = host.getDeviceIP()
                    if(server != null && deviceIp != null) {
                        val updateDataJson = JSONObject()
                        updateDataJson.put("uuid", activeAccount.uuid)
                        updateDataJson.put("host", deviceIp)
                        updateDataJson.put("port", server!!.port)
                        socket?.emit(UPDATE_SOCKET_EVENT, updateDataJson, Ack { ackData -> Log.e("SOCKET.IO", "begin: ackData " + ackData[0])})
                    }
                }
            }
        }).start()
    }

    @Throws(JSONException::class)
    fun requestInfoFromDevices(uuids: List<String>){
        val requestInfoData = JSONObject()
        requestInfoData.put("uuids", JSONArray(uuids))
        socket?.emit(REQUEST_INFO_SOCKET_EVENT, requestInfoData, Ack { ackData -> Log.e("SOCKET.IO", "request_info: ackData " + ackData[0])})
    }

    fun stopSocketIOConnection() {
        // Location updates are stopped first so the callback stops producing location emits for
        // this connection before the socket is dropped.
        host.stopLocationUpdate(locationCallback)
        socket?.disconnect()
        socket?.off(BEGIN_SOCKET_EVENT, socketListener.onBegin)
        socket?.off(MESSAGE_SOCKET_EVENT, socketListener.onMessage)
        socket?.off(LIST_SOCKET_EVENT, socketListener.onList)
        // Clearing the field turns every later emit through socket?. into a no-op until
        // startSocketIOConnection runs again.
        socket = null
    }

    private fun checkSocketIODevices(location: Location)
    {
        // Sends latitude and longitude with a fixed distance value of 100000 on the location
        // event.
        val jsonObject = JSONObject()
        jsonObject.put("latitude", location.latitude)
        jsonObject.put("longitude", location.longitude)
        jsonObject.put("distance", 100000)
        socket?.emit(LOCATION_SOCKET_EVENT, jsonObject, Ack { ackData -> Log.e("SOCKET.IO", "location: ackData " + ackData[0])})
    }

    private fun setupLocationRequest() {
        // Requests a fix every 10 s, never faster than every 5 s, at high accuracy.
        val mLocationRequest = LocationRequest.create()
                ?: return
        with(mLocationRequest) {
            interval = 10000    //10 sec
            fastestInterval = 5000  // 5 sec
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }
        mLocationRequest.let { locationRequest ->
            val builder = LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest)

            // host must also be a BaseActivity, or this cast throws ClassCastException.
            val client: SettingsClient = LocationServices.getSettingsClient(host as BaseActivity)
            val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

            // Updates are requested only after the settings check succeeds; a failed check adds no
            // listener and location updates never start.
            task.addOnSuccessListener {
                host.getLocationUpdates(locationRequest, locationCallback)
            }
        }
    }

    /**
     * Relay message routing: requests that carry or announce data (FileRequest, ClipBoardData,
     * NewData) go to newServerEvent with the sender id, and replies (Approve, Deny, DataReceived)
     * go to newClientEvent, the same split as between the TCP server and client handlers.
     */
    private val socketListener = SocketServerListener(object : SocketServerListener.EventsListener{
        override fun onBeginReceived(clientId: String) {
            Log.e("SOCKET.IO", "on begin message recieved: $clientId")
            // The relay's answer to begin is what starts location tracking.
            setupLocationRequest()
        }

        override fun onMessageReceived(cmdList: CMDList, senderId: String) {
            Log.e("SOCKET.IO", "on message recieved: ${cmdList.cmd}, $senderId")
            when(cmdList) {
                is CMDList.FileRequest,
                is CMDList.ClipBoardData,
                is CMDList.NewData -> {
                    eventListener?.newServerEvent(senderId, cmdList)
                }
                is CMDList.Approve,
                is CMDList.Deny,
                is CMDList.DataReceived -> {
                    eventListener?.newClientEvent(cmdList)
                }
            }
        }

        override fun onListReceived(devices: List<DeviceItem>) {
            Log.e("SOCKET.IO", "on list message recieved: ${devices.size} devices {${devices.joinToString { device -> device.id }}}")
            eventListener?.socketIODevicesUpdated(devices)
        }

        override fun onRequestedInfoReceived(devices: List<DeviceItem>) {
            Log.e("SOCKET.IO", "on requested_info message recieved: ${devices.size} devices {${devices.joinToString { device -> device.id }}}")
            eventListener?.socketIORequestedDevices(devices)
        }
    })

    /**
     * Each fix is sent to the relay only if it has moved more than 5 m from the last one sent; the
     * first fix is always sent because lastLocation starts null. A fix 3 m away is ignored, one 12
     * m away replaces lastLocation and is emitted.
     */
    private val locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult?) {
            if(locationResult == null || lastLocation != null && lastLocation?.distanceTo(locationResult.lastLocation)!! <= 5)
                return
            lastLocation = locationResult.lastLocation
            checkSocketIODevices(lastLocation!!)
        }
    }

    fun registerService(activeAccount: ActiveAccount) {
        // Any exception, including a missing device IP, becomes a Failure; then no server is
        // created and no broadcast starts, and nothing is reported.
        val result = Result.of<Pair<String, ServerSocket>, Exception> {
            val deviceIp = host.getDeviceIP() ?: throw Exception()
            // The port picked here is the one later read through server?.port for the broadcast
            // and the relay update.
            val socket = ServerSocket(0) // port number of 0 means that the port number is automatically allocated.
            Pair(deviceIp, socket)
        }
        if (result is Result.Success) {
            server = TcpServer(result.value.second, object : TcpServer.OnMessageReceived {
                override fun messageReceived(buffer: InputStream?, clientIp: String) {
                    // A null parse result is turned into an exception so that it lands in the
                    // Failure branch; a JSONException is shown as a version mismatch, while any
                    // other error reaches onErrorForUser with a null message.
                    val parsedEvent = Result.of<CMDList, Exception> { ShareEventParser.parseShareEvent(buffer, null) ?: throw NullPointerException() }
                    when (parsedEvent) {
                        is Result.Success -> {
                            Log.d("TCPServer", "Message received from client.")
                            eventListener?.newServerEvent(clientIp, parsedEvent.value)
                        }
                        is Result.Failure -> {
                            val message = if (parsedEvent.error is JSONException) UIMessage(R.string.version_miss_match) else null
                            eventListener?.onErrorForUser(message)
                        }
                    }
                }
            })
            // The broadcast payload carries the avatar as its enum ordinal and the host IP
            // resolved above.
            val data = JSONObject()
            data.put("port", server?.port)
            data.put("avatarCode", activeAccount.avatar.ordinal)
            data.put("name", activeAccount.name)
            data.put("host", result.value.first)
            data.put("uuid", activeAccount.uuid)

            broadcastThread = BroadcastThread(data)
            Thread(broadcastThread).start()
        }
    }

    /**
     * Stops the specified thread.
     */
    fun stopService(command: StopCommand) {
        when (command) {
            StopCommand.REGISTER -> broadcastThread?.stop()
            StopCommand.DISCOVERY -> discoveryThread?.stop()
            StopCommand.BOTH -> {
                broadcastThread?.stop()
                discoveryThread?.stop()
            }
        }

        // The multicast lock is released even when only one of the two threads was stopped.
        host.releaseMulticastLock()
    }

    fun startTCPServer() {
        // The server's run loop runs on its own thread; if registerService has not created the
        // server, the thread does nothing.
        Thread { server?.run() }.start()
    }

    fun stopTcpServer() {
        server?.stopServer()
    }

    fun startTcpClient(serverIp: String, serverPort: Int, connectedCallback: (()->Unit)?) {
        // Each call replaces the previous client reference; connectedCallback, when given, runs
        // from the client's connected notification.
        client = TcpClient(object : TcpClient.OnMessageReceived{
            override fun messageReceived(buffer: InputStream?, ip: String) {
                val parsedEvent = Result.of<CMDList, Exception> { ShareEventParser.parseShareEvent(buffer) ?: throw NullPointerException() }
                when (parsedEvent) {
                    is Result.Success -> {
                        eventListener?.newClientEvent(parsedEvent.value)
                    }
                    is Result.Failure -> {
                        val message = if(parsedEvent.error is JSONException) UIMessage(R.string.version_miss_match) else null
                        eventListener?.onErrorForUser(message)
                    }
                }
            }

            override fun connected() {
                if (connectedCallback != null) {
                    connectedCallback()
                }
            }
        }, serverIp, serverPort)
        Thread(Runnable { client?.run() }).start()
    }

    fun shutDownClientConnection(clientIp: String) {
        // Asks the TCP server to close its connection to the client with this IP; without a server
        // nothing happens.
        server?.shutDownClient(clientIp)
    }

    /**
     * Writes each byte as two lowercase hex digits, so [0x0a, 0xff] gives "0aff"; Formatter maps a
     * negative byte such as -1 to "ff".
     */
    private fun byteArray2Hex(hash: ByteArray): String {
        val formatter = Formatter()
        for (b in hash) {
            formatter.format("%02x", b)
        }
        return formatter.toString()
    }

    fun sendRequest(event: CMDList, data: ByteArray? = null, dataSize: Int, clientIp: String? = null, isRemote: Boolean = false) {
        // The relay is used only when isRemote is true and clientIp is present; a remote send
        // without clientIp falls back to the TCP frame path.
        if(isRemote && clientIp != null){
            val metadata =  when (event) {
                is CMDList.FileRequest ->
                    CMDList.FileRequest.getMetadata(event)
                is CMDList.Approve ->
                    CMDList.Approve.getMetadata(event)
                is CMDList.ClipBoardData ->
                    CMDList.ClipBoardData.getMetadata(event)
                else ->
                    CMDList.getGeneralMetadata(event)

            }
            // On the relay path clientIp holds the receiver's relay id.
            metadata.put("receiverId", clientIp)
            if((event is CMDList.NewData || event is CMDList.ClipBoardData)) {
                if(data != null) {
                    // copyOf(dataSize) truncates the buffer or pads it with zeros to exactly
                    // dataSize bytes; a NewData or ClipBoardData send with null data emits
                    // nothing.
                    metadata.put("data", data.copyOf(dataSize))
                    Log.e("SOCKET.IO", "on data sent: $data, size: ${data.size}")

                    socket?.emit(MESSAGE_SOCKET_EVENT, metadata, Ack { ackData ->
                        Log.e("SOCKET.IO", "message: ackData " + ackData[0])
                    })
                }
            }
            else
            {
                socket?.emit(MESSAGE_SOCKET_EVENT, metadata, Ack { ackData ->
                    Log.e("SOCKET.IO", "message: ackData " + ackData[0])
                })
            }
        }
        else {
            // metadata.size below is the byte length of the encoded JSON, not its character count,
            // which is what the frame header must hold.
            val metadata =  when (event) {
                is CMDList.FileRequest ->
                    CMDList.FileRequest.getMetadata(event).toString().toByteArray()
                is CMDList.Approve ->
                    CMDList.Approve.getMetadata(event).toString().toByteArray()
                is CMDList.ClipBoardData ->
                    CMDList.ClipBoardData.getMetadata(event).toString().toByteArray()
                else ->
                    CMDList.getGeneralMetadata(event).toString().toByteArray()
            }
            // sizes are written in little-endian order
            val metadataSize = ByteBuffer.allocate(4).putInt(metadata.size).array().reversed().toByteArray()
            // The length counts the 4-byte metadata size, the metadata and the dataSize bytes of
            // data that are sent, but not its own 4 bytes. With 100 bytes of metadata and 50 of
            // data it is 158, written as 9e 00 00 00, and the frame is 162 bytes long.
            val messageSize = ByteBuffer.allocate(4).putInt(metadata.size + metadataSize.size + (if (data != null) dataSize else 0)).array().reversed().toByteArray()
            System.out.print("MetadtaSize: ${Arrays.toString(metadataSize)}\n")

            // Frame layout: 4-byte length, 4-byte metadata length, metadata JSON, then for NewData
            // and ClipBoardData the first dataSize bytes of data.
            val stream = ByteArrayOutputStream()
            stream.write(messageSize)
            stream.write(metadataSize)
            stream.write(metadata)

            when {
                // File requests go out through the TCP client to the server this device connected
                // to.
                event is CMDList.FileRequest -> {
                    client?.sendMessage(stream.toByteArray())
                }
                event is CMDList.Approve || event is CMDList.Deny || event is CMDList.DataReceived -> {
                    // Replies go through the TCP server to the connection for clientIp; with a
                    // null clientIp nothing is sent.
                    clientIp?.let { server?.sendMessage(it, stream.toByteArray()) }
                }
                // Other CMDList types match no branch, so their frame is built but never sent.
                event is CMDList.ClipBoardData || event is CMDList.NewData -> {
                    if(data != null) {
                        stream.write(data, 0, dataSize)
                    }
                    Log.e("TCP", "on data sent: $data, size: ${data?.size}")
                    client?.sendMessage(stream.toByteArray())
                }
            }
        }
    }

    /**
     * Without a client this reports false.
     */
    fun isClientRunning() = client?.isRunning() ?: false

    fun stopTcpClient() {
        client?.stopClient()
        // Dropping the reference makes isClientRunning return false and turns later client sends
        // into no-ops.
        client = null
    }
}
