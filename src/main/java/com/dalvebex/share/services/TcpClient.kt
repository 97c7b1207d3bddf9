package com.dalvebex.share.services

import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket

class TcpClient(
    private var mMessageListener: OnMessageReceived?,
    private val serverIp: String,
    private val serverPort: Int
) {

    private var mBufferOut: OutputStream? = null
    private var mBufferIn: InputStream? = null
    private var mRun = false

    /**
     * Bytes are silently dropped before run() has connected or after stopClient().
     */
    fun sendMessage(message: ByteArray) {
        if (mBufferOut != null) {
            mBufferOut!!.write(message)
        }
    }

    fun stopClient() {
        Log.d("TCPClient", "Client has stopped")
        mRun = false
        if (mBufferOut != null) {
            mBufferOut!!.flush()
            mBufferOut!!.close()
        }
        // Clearing the listener stops further callbacks even if the read loop is still running a
        // pass.
        mMessageListener = null
        mBufferOut = null
    }

    fun run() {
        mRun = true
        try {
            // Lookup or connect failures land in the outer catch, and connected() is never called.
            val serverAddr = InetAddress.getByName(serverIp)
            Log.d("TCPClient", "C: Connecting...")
            //create a socket to make the connection with the server
            val socket = Socket(serverAddr, serverPort)
            try {

                //sends the message to the server
                mBufferOut = socket.outputStream

                //receives the message which the server sends back

                mBufferIn = socket.inputStream
                // Called once both streams are set, so sendMessage works from here on.
                mMessageListener?.connected()
                //in this while the client listens for the messages sent by the server
                while (mRun) {
                    // Each pass hands the same open stream to the listener again. The loop ends
                    // only when stopClient clears mRun or a call throws.
                    mBufferIn?.let { incomingMessage ->
                        Log.d("TCPClient", "Message received from server")
                        mMessageListener?.messageReceived(incomingMessage, serverAddr.hostAddress)
                    }


                }
            } catch (e: Exception) {
                Log.e("TCPClient", "S: Error", e)
            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                socket.close()
                Log.d("TCPClient", "Socket has been closed.")
            }
        } catch (e: Exception) {
            Log.e("TCPClient", "C: Error", e)
        }
    }

    fun isRunning(): Boolean {
        return mRun
    }

    interface OnMessageReceived {
        fun messageReceived(buffer: InputStream?, ip: String)
        fun connected()
    }
}
