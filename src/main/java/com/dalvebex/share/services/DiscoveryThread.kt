/*
 * Listens for UDP beacons on the shared broadcast port and turns them into listener calls. Command
 * 200 reports a found device built from its params, and 201 reports the uuid of a device that
 * left. run() owns the socket and loops on a blocking receive. stop() clears the flag and closes
 * the socket from another thread, so the pending receive throws and run() ends. Each packet is
 * parsed inside a Result, so a malformed one is logged and skipped without stopping the loop.
 */
package com.dalvebex.share.services

import android.util.Log

import com.github.kittinunf.result.Result
import com.github.kittinunf.result.onFailure
import com.dalvebex.share.scenes.main.data.DeviceItem

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.logging.Level
import java.util.logging.Logger

import org.json.JSONObject

class DiscoveryThread(private val listener: ShareEventListener) : Runnable {

    @Volatile private var isRunning = false
    private var multiSocket: DatagramSocket? = null
    private var socket: DatagramSocket? = null

    override fun run() {
        try {
            isRunning = true

            // As in the sender, the socket starts unbound so reuseAddress is set before binding,
            // letting this socket and a broadcasting one share the port on one device.
            multiSocket = DatagramSocket(null)
            multiSocket?.reuseAddress = true
            multiSocket?.broadcast = true
            multiSocket?.bind(InetSocketAddress(ShareService.BROADCAST_PORT))

            // This is the limited broadcast address. receive replaces the packet's address and
            // port with the sender's, so the address logged after each receive is the sender's.
            val group = InetAddress.getByName("255.255.255.255")

            while(isRunning) {

                println(javaClass.name + ">>>Ready to receive broadcast packets!")

                //Receive a packet
                val recvBuf = ByteArray(15000)
                // A fresh zeroed buffer each pass keeps bytes of an earlier, longer packet out of
                // String(packet.data). Datagrams longer than 15000 bytes are cut to the buffer
                // size.
                val packet = DatagramPacket(recvBuf, recvBuf.size, group, ShareService.BROADCAST_PORT)
                // This blocks until a packet arrives or stop() closes the socket.
                multiSocket?.receive(packet)

                println(javaClass.name + ">>>Discovery packet received from: " + packet.address.hostAddress)
                println(javaClass.name + ">>>Packet received; data: " + String(packet.data))

                // Any exception from parsing (bad JSON, missing cmd, params or uuid) or from the
                // listener becomes a failure that is only logged, and the loop then waits for the
                // next packet.
                Result.of<Unit, Exception> {

                    val message = String(packet.data).trim()
                    val json = JSONObject(message)

                    // handle command: 200 on, 201 off
                    val cmd = json.getInt("cmd")

                    // Codes other than 200 and 201 match no branch and are ignored.
                    when (cmd) {
                        200 -> { // display device
                            val deviceString = json.getJSONObject("params").toString()

                            val device = DeviceItem.fromJSON(deviceString)

                            Log.d(ShareService.SERVICE_TAG, "Found CMD: $cmd, device: ${DeviceItem.toJSON(device)}")

                            listener.onNewDeviceFound(device)
                        }
                        201 -> { // remove device

                            val removeID = json.getJSONObject("params").getString("uuid")

                            Log.d(ShareService.SERVICE_TAG, "Lost CMD: $cmd, device: $removeID")

                            listener.onDeviceLost(removeID)
                        }
                    }
                }.onFailure {
                    Log.e(ShareService.SERVICE_TAG, it.toString())
                    it.printStackTrace()
                }
            }

        } catch (ex: IOException) {
            Logger.getLogger(DiscoveryThread::class.java.name).log(Level.SEVERE, null, ex)
            ex.printStackTrace()

        } finally {

            multiSocket?.close()
            multiSocket = null

        }
    }

    /**
     * Closing the socket here, not just clearing the flag, is what releases a thread blocked in
     * receive. run()'s finally block then closes it again, which is harmless, and clears the
     * field.
     */
    fun stop() {
        isRunning = false
        multiSocket?.close()
    }
}
