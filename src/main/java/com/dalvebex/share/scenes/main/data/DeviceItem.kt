/*
 * Holds one network peer's identity, address and list UI state, and converts it to and from
 * org.json objects and arrays. fromJSON reads the keys uuid, name, port, avatarCode and host, and
 * toJSON writes the same keys. lastSeen, isRemote, progress and state are never written, so a
 * parsed item gets the parse time and isRemote false. progress and state are declared in the body,
 * so they take no part in data-class equality or copy.
 */
package com.dalvebex.share.scenes.main.data

import com.dalvebex.share.utils.ui.ProfileAvatar
import org.json.JSONArray
import org.json.JSONObject

/**
 * A representation of the other devices on Network
 */
data class DeviceItem(
    val id: String, val name: String,
    val avatar: ProfileAvatar, val port: Int,
    val hostAddress: String, var lastSeen: Long = System.currentTimeMillis(),
    val isRemote : Boolean = false
) {
    /**
     * Set the progress of the sending/receiving operation for the current device
     */
    var progress: Int = 0

    /**
     * Set the state of the selected device on the device view list
     * @see [State]
     */
    var state: State = State.Normal()

    /**
     * The controller gives the chosen device Selected, every other device NotSelected while one is
     * chosen, and Normal when none is.
     */
    sealed class State(open var isLoading: Boolean) {
        data class Normal(override var isLoading: Boolean = false) :
            State(isLoading = isLoading)

        data class Selected(override var isLoading: Boolean) :
            State(isLoading = isLoading)

        // Unlike the other two variants this is not a data class, so two instances compare by
        // identity.
        class NotSelected(override var isLoading: Boolean = false) :
            State(isLoading = isLoading)
    }

    companion object {
        /**
         * org.json throws JSONException when any of the five keys is missing.
         */
        fun fromJSON(jsonString: String): DeviceItem {
            val jsonObject = JSONObject(jsonString)
            val id = jsonObject.getString("uuid")
            val name = jsonObject.getString("name")
            val port = jsonObject.getInt("port")
            val avatar = ProfileAvatar.fromInt(jsonObject.getInt("avatarCode"))
            val host = jsonObject.getString("host")
            return DeviceItem(id, name, avatar, port, host)
        }

        fun toJSON(deviceItem: DeviceItem): JSONObject {
            val jsonObject = JSONObject()

            jsonObject.put("uuid", deviceItem.id)
            jsonObject.put("name", deviceItem.name)
            jsonObject.put("port", deviceItem.port)
            // The avatar is stored as its enum ordinal, so reordering ProfileAvatar changes what
            // stored codes mean.
            jsonObject.put("avatarCode", deviceItem.avatar.ordinal)
            jsonObject.put("host", deviceItem.hostAddress)
            return jsonObject
        }

        fun fromJSONArray(jsonString: String): List<DeviceItem> {
            val jsonArray = JSONArray(jsonString)
            val data = arrayListOf<DeviceItem>()
            for (i in 0 until jsonArray.length()) {
                // Each element is turned back into a string and parsed again by fromJSON; a
                // non-object element throws.
                data.add(fromJSON(jsonArray.getJSONObject(i).toString()))
            }

            return data
        }

        fun toJSONArray(devices: ArrayList<DeviceItem>): JSONArray {
            return JSONArray(devices.map { d -> toJSON(d) })
        }
    }
}
