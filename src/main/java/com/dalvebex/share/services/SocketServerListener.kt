/*
 * Turns socket emitter events into calls on the given EventsListener, building DeviceItem lists or
 * a CMDList command from each payload. Every listener field reads its payload from args[0] and
 * passes the result straight to the matching callback. If parsing fails, the stack trace is
 * printed and the callback is not made, so that payload is dropped.
 */
package com.dalvebex.share.services

import com.github.kittinunf.result.Result
import com.github.nkzawa.emitter.Emitter
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.services.data.CMDList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SocketServerListener(private val socketEventListener: EventsListener) {
    interface EventsListener {
        fun onBeginReceived(clientId: String)
        fun onListReceived(devices: List<DeviceItem>)
        fun onRequestedInfoReceived(devices: List<DeviceItem>)
        fun onMessageReceived(cmdList: CMDList, senderId: String)
    }

    val onBegin = Emitter.Listener { args  ->
        try {
            socketEventListener.onBeginReceived(args[0] as String)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
    val onMessage = Emitter.Listener{ args ->
        val json = args[0] as JSONObject
        try {
            var cmd = CMDList.fromJSON(json.toString())
            // getString throws if senderId is missing, and the broad catch below then drops the
            // whole message.
            val senderId = json.getString("senderId")
            // NewData and ClipBoardData get their data from the raw "data" entry when it is a
            // ByteArray, and null otherwise; other commands pass through unchanged.
            cmd = when(cmd){
                is CMDList.NewData -> cmd.copy(data = json["data"] as? ByteArray)
                is CMDList.ClipBoardData -> cmd.copy(data = json["data"] as? ByteArray)
                else -> cmd
            }
            cmd.isRemote = true
            socketEventListener.onMessageReceived(cmd, senderId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    val onList = Emitter.Listener { args ->

        try {
            val devices = mutableListOf<DeviceItem>()
            val payload = args[0] as JSONArray
            (0 until payload.length()).map {
                val json = payload.getJSONObject(it)
                // Fills port and host before parsing, e.g. {"socketId":"abc"} becomes host "abc",
                // port 0; a missing socketId throws and no list is delivered at all.
                json.put("port", 0)
                json.put("host", json.getString("socketId"))

                DeviceItem.fromJSON(json.toString()).copy(isRemote = true)
            }.run { devices.addAll(this) }
            socketEventListener.onListReceived(devices)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    val onRequestedInfo = Emitter.Listener { args ->

        try {

            val devices = mutableListOf<DeviceItem>()
            val payload = args[0] as JSONArray
            (0 until payload.length()).map {
                // Each entry is parsed inside Result.of, so a bad entry becomes null via
                // component1() and mapNotNull drops it. For example, with three entries and the
                // second malformed, two devices are delivered.
                Result.of<DeviceItem, Exception> {
                    with(payload.getJSONObject(it))
                    { DeviceItem.fromJSON(this.toString()) }
                }
            }.mapNotNull { it.component1() }
                .run { devices.addAll(this) }

            socketEventListener.onRequestedInfoReceived(devices)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


}
