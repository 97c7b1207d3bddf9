/*
 * Accepts TCP connections on the given ServerSocket and gives each client a ClientHandler on its
 * own thread. Handlers are stored by client IP so that sendMessage and shutDownClient can reach
 * them. run stays in its accept loop until stopServer shuts every handler and closes the socket.
 * Each handler passes its socket's input stream to the shared OnMessageReceived listener. On
 * shutdown it removes itself from the map through the onShutDown callback.
 */
package com.dalvebex.share.services

import android.util.Log
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

class TcpServer(
    private val socket: ServerSocket,
    private var mMessageListener: OnMessageReceived?
) {
    private var mRun = false
    /**
     * Concurrent because handler threads remove entries while the accept thread adds them; with
     * one key per IP, only the newest handler for an address is reachable.
     */
    private val clientHandlerMap = ConcurrentHashMap<String, ClientHandler>()
    val port = socket.localPort
    fun sendMessage(clientIp: String, message: ByteArray) {
        // Unknown IPs are ignored, and the write runs on the caller's thread.
        clientHandlerMap[clientIp]?.sendMessage(message)
    }

    fun stopServer() {
        Log.d("TCPServer", "Server has been stopped")
        clientHandlerMap.run {
            keys.forEach {
                // shutdown removes the entry during this loop through onShutDown, which the
                // concurrent map's key iteration tolerates; hence the null-safe lookup.
                this[it]?.shutdown()
            }
        }
        mRun = false
        mMessageListener = null
        // Unblocks accept(), so the server thread ends and the port is freed.
        socket.close()

    }

    fun shutDownClient(clientIp: String) {
        clientHandlerMap[clientIp]?.shutdown()
    }

    fun run() {
        Log.d("TCPServer", "Server started running")
        mRun = true
        try {
            while (mRun) {
                // accept() blocks until a connection arrives or stopServer closes the socket.
                val connectionSocket = socket.accept()
                // A null address leaves the connection without a handler, so it is never tracked
                // or read.
                val clientAddress: String? = getClientAddress(connectionSocket)

                clientAddress?.let{ clientIp ->
                    val handler = ClientHandler(clientIp, connectionSocket, mMessageListener){ ip, closed ->
                        clientHandlerMap.remove(ip, closed)
                    }

                    Thread(Runnable {
                        handler.run()
                    }).start()

                    // Replaces any handler already stored for this IP; the earlier one keeps
                    // running but no longer receives sendMessage calls.
                    clientHandlerMap.put(clientIp, handler)
                    Log.d("TCPServer", "Active Clients: ${clientHandlerMap.keys.size}, Ips: ${clientHandlerMap.keys.joinToString()}")
                }


            }
        } catch (e: Exception) {
            // When stopServer closes the socket, the exception from accept lands here, so a normal
            // stop is also logged as an error.
            Log.e("TCPServer", "S: Error", e)
        } finally {
            socket.close()
            Log.d("TCPServer", "Socket has been closed")
        }
    }

    private fun getClientAddress(connectionSocket: Socket): String? {
        var clientIp: String? = null
        val remoteSocketAddress = connectionSocket.remoteSocketAddress

        if (remoteSocketAddress is InetSocketAddress) {
            val inetAddress = remoteSocketAddress.address
            Log.d("TCPServer", "Client connected: ${inetAddress!!.hostAddress}")
            clientIp = inetAddress.hostAddress
        } else {
            System.err.println("Not an internet protocol socket.")
        }
        return clientIp
    }

    fun isRunning(): Boolean {
        return mRun
    }

    class ClientHandler(
        private val clientIp: String,
        private val client: Socket,
        private val listener: OnMessageReceived?,
        private val onShutDown: (ip: String, handler: ClientHandler) -> Unit
    ) {
        private var running = false
        private var mBufferOut: OutputStream? = null
        private var mBufferIn: InputStream? = null

        fun run() {
            running = true
            // Each pass fetches the streams again and hands the same input stream to the listener,
            // which does the reading; any exception, such as a failed read after the peer closes,
            // calls shutdown and ends the loop.
            while (running) {
                try {

                    mBufferOut = DataOutputStream(client.outputStream)
                    mBufferIn = client.inputStream
                    if (mBufferIn != null)
                        listener?.messageReceived(mBufferIn!!, clientIp)
                } catch (e: Exception) {
                    shutdown()
                }
            }
        }

        fun sendMessage(message: ByteArray) {
            if (mBufferOut != null) {
                // Stays null until run's first pass, so earlier messages are dropped.
                mBufferOut!!.write(message)
            }
        }

        fun shutdown() {
            running = false
            // Closing the socket makes later reads and writes on its streams fail.
            client.close()
            // Takes this client out of the server's map, unless a newer connection from the same
            // IP has replaced it there, so later sendMessage calls to this IP do nothing.
            onShutDown(clientIp, this)
            println("$clientIp closed the connection")
        }
    }

    interface OnMessageReceived {
        fun messageReceived(buffer: InputStream?, clientIp: String)
    }
}
