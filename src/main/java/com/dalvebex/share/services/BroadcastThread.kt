/*
 * Broadcasts a JSON beacon over UDP at a fixed interval until stopped, then sends one closing
 * beacon. run() creates, binds and closes its own socket. stop() only clears the volatile flag
 * from another thread, so the loop ends after its current sleep and send. setupData builds both
 * packet forms from the same device info, and the closing form keeps only the uuid.
 */
package com.dalvebex.share.services

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.logging.Level
import java.util.logging.Logger

import org.json.JSONObject

class BroadcastThread(private val broadcastInfo: JSONObject) : Runnable {

    @Volatile private var isRunning = false
    private var multiSocket: DatagramSocket? = null

    override fun run() {
        try {
            isRunning = true

            // The socket is created unbound so reuseAddress can be set before bind, where it takes
            // effect. That lets another socket on this device, such as a discovery listener, bind
            // the same port.
            multiSocket = DatagramSocket(null)
            multiSocket?.reuseAddress = true
            multiSocket?.broadcast = true
            multiSocket?.bind(InetSocketAddress(ShareService.BROADCAST_PORT))

            while(isRunning) {

                // Sleeping before sending puts the first beacon one BROADCAST_FREQUENCY after
                // start. A stop() during the sleep still lets one more beacon go out before the
                // flag is checked.
                Thread.sleep(ShareService.BROADCAST_FREQUENCY)

                // Rebuilt each pass, so every beacon carries whatever broadcastInfo holds at that
                // moment; toByteArray encodes the JSON text as UTF-8.
                val data = setupData(200).toString().toByteArray()

                val sendPack = DatagramPacket(data, data.size, InetAddress.getByName(ShareService.BROADCAST_IP), ShareService.BROADCAST_PORT)

                multiSocket?.send(sendPack)

                println("${javaClass.name}>>>Sent packet to: " + sendPack.address.hostAddress + " size: " + data.size)


            } // end of while loop


        } catch (ex: IOException) {
            Logger.getLogger(BroadcastThread::class.java.name).log(Level.SEVERE, null, ex)
            ex.printStackTrace()

        } finally {
            // The closing beacon carries only the uuid so receivers can drop this device; it is
            // also sent after an IOException if the socket exists. The socket is closed even when
            // that send fails.
            try {
                val data = setupData(201).toString().toByteArray()

                val sendPack = DatagramPacket(data, data.size, InetAddress.getByName(ShareService.BROADCAST_IP), ShareService.BROADCAST_PORT)

                multiSocket?.send(sendPack)
            } catch (ex: IOException) {
                Logger.getLogger(BroadcastThread::class.java.name).log(Level.SEVERE, null, ex)
            }
            multiSocket?.close()
            multiSocket = null

        }
    }

    fun stop() {
        isRunning = false
    }

    /**
     * Wraps the command code and its params in one object, e.g. cmd 201 with broadcastInfo
     * {"uuid":"a","name":"b"} gives {"cmd":201,"params":{"uuid":"a"}}, while any other code gives
     * just {"cmd":n}. getString throws JSONException if broadcastInfo has no uuid.
     */
    private fun setupData(cmd: Int): JSONObject {

        val pkt = JSONObject()
        pkt.put("cmd", cmd) // put command code

        when (cmd) {
            200 -> { // beacon on
                pkt.put("params", broadcastInfo)
            }
            201 -> { // closing beacon
                val params = JSONObject()
                params.put("uuid", broadcastInfo.getString("uuid"))
                pkt.put("params", params)
            }
        }
        return pkt
    }

}
