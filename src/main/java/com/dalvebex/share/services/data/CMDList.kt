/*
 * Models the commands that peers exchange as a sealed hierarchy, and converts them to and from
 * JSON shaped as {"cmd": code, "params": {...}}. Every subtype carries its numeric code and an id.
 * Some subtypes add a file list, a sender name or a payload. Outgoing messages are built by the
 * per-type getMetadata helpers or by getGeneralMetadata. fromJSON turns received text back into a
 * subtype by switching on the code constants in the companion.
 */
package com.dalvebex.share.services.data

import com.dalvebex.share.scenes.main.data.NSFile
import org.json.JSONObject

sealed class CMDList(open val cmd: Int, open val id: String) {

    /**
     * Declared in the body, not the constructor, so data-class equality ignores it, copy resets
     * it, and fromJSON leaves it false.
     */
    var isRemote = false

    /**
     * filePath stays local: getMetadata does not write it and fromJSON leaves its default.
     */
    data class FileRequest(override val cmd: Int, override val id: String, val files: List<NSFile>, val senderName: String, val avatarCode: Int,val chunkSize: Int,val filePath: String = "") :
        CMDList(cmd, id) {

            companion object {
        fun getMetadata(fileRequest: FileRequest) : JSONObject {
            var root = JSONObject()
            var params = JSONObject()
            
            root.put("cmd", fileRequest.cmd)
            params.put("id", fileRequest.id)
            params.put("files", NSFile.toJSON(fileRequest.files, true));
            params.put("senderName", fileRequest.senderName)
            params.put("avatarCode", fileRequest.avatarCode)
            // A reader falls back to -1 only when this key is absent.
            params.put("chunkSize", fileRequest.chunkSize)

            
            root.put("params", params)
            return root
        }
    }
    }

    data class Approve(override val cmd: Int, override val id: String) :
        CMDList(cmd, id) {
    companion object {
        fun getMetadata(approve: Approve) : JSONObject {
            var root = JSONObject()
            var params = JSONObject()
            
            root.put("cmd", approve.cmd)
            params.put("id", approve.id)

            
            
            root.put("params", params)
            return root
        }
    }
    }

    data class Deny(override val cmd: Int, override val id: String) :
        CMDList(cmd, id)

    /**
     * Only cmd and id travel through getGeneralMetadata and fromJSON; the defaults let fromJSON
     * build one from the id alone.
     */
    data class NewData(override val cmd: Int,override val id: String, val files: List<NSFile> = listOf(), val senderName: String = "", val data: ByteArray? = null) :
        CMDList(cmd, id)

    data class DataReceived(override val cmd: Int, override val id: String) :
        CMDList(cmd, id)

    /**
     * data is not written to the JSON, so a parsed instance has it null; ByteArray fields compare
     * by reference in data-class equality.
     */
    data class ClipBoardData(override val cmd: Int,override val id: String, val senderName: String, val data: ByteArray? = null) :
        CMDList(cmd, id) {
        companion object {
            fun getMetadata(clipBoard: ClipBoardData) : JSONObject {
                var root = JSONObject()
                var params = JSONObject()
                
                root.put("cmd", clipBoard.cmd)
                params.put("id", clipBoard.id)
                params.put("senderName", clipBoard.senderName)


                root.put("params", params)
                return root
            }
        }
    }

    companion object {
        /**
         * These codes are the values fromJSON switches on, so a sender and receiver must agree on
         * them.
         */
        const val FILE_REQUEST = 100
        const val APPROVE = 101
        const val DENY = 102
        const val NEW_DATA = 103
        const val DATA_RECEIVED = 104
        const val CLIPBOARD_DATA = 105


        /**
         * Writes only cmd and id, which is all fromJSON reads for Approve, Deny, NewData and
         * DataReceived.
         */
        fun getGeneralMetadata(event: CMDList) : JSONObject {
            var root = JSONObject()
            var params = JSONObject()

            root.put("cmd", event.cmd)
            params.put("id", event.id)

            root.put("params", params)
            return root
        }
        /**
         * Malformed text or a missing required key throws org.json's JSONException; for example
         * {"cmd":101,"params":{"id":"a"}} yields Approve(101, "a").
         */
        fun fromJSON(metadata: String) : CMDList {
            var root = JSONObject(metadata)
            val event: CMDList

            val cmd = root.getInt("cmd")
            val params = root.getJSONObject("params")

            event = when(cmd) {

                FILE_REQUEST -> {
                    val id = params.getString("id")
                    val files = NSFile.fromJSONArray(params.getString("files"))
                    val senderName = params.getString("senderName")
                    val avatarCode = params.getInt("avatarCode")
                    // An absent chunkSize becomes -1 rather than an error.
                    val chunkSize = if(params.has("chunkSize")) params.getInt("chunkSize") else -1

                    FileRequest(cmd, id, files, senderName,avatarCode,chunkSize)
                }

                APPROVE -> {
                    val id = params.getString("id")
                    Approve(cmd, id)
                }

                DENY -> {
                    val id = params.getString("id")
                    Deny(cmd, id)
                }

                NEW_DATA -> {
                    val id = params.getString("id")
                    NewData(cmd, id)
                }

                DATA_RECEIVED -> {
                    val id = params.getString("id")
                    DataReceived(cmd, id)
                }

                CLIPBOARD_DATA -> {
                    val id = params.getString("id")
                    val senderName = params.getString("senderName")
                    ClipBoardData(cmd, id, senderName)
                }

                else -> {
                    // Any code outside 100 to 105 is rejected here.
                    throw UnsupportedOperationException()
                }
            }

            return event
        }

    }
}
