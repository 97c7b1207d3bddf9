/*
 * Models picking, sharing, receiving and opening a file as a closed set of states, and stores them
 * as JSON objects whose "type" is the state's simple class name. toJSON writes that type, and for
 * FilePicked only, also its fileType enum name and names array. fromJSON switches on the type
 * string to rebuild the state. FileStatusUpdate's message is not written, so it always comes back
 * as the sending_file message.
 */
package com.dalvebex.share.scenes.main.data

import com.dalvebex.share.R
import com.dalvebex.share.db.FileTypes
import com.dalvebex.share.utils.UIMessage
import org.json.JSONArray
import org.json.JSONObject

sealed class SharingState {
    class Idle: SharingState()
    class PickingFile: SharingState()
    data class FilePicked(val fileType: FileTypes, val names: List<String>): SharingState()

    data class FileStatusUpdate(val message: UIMessage): SharingState()
    class Sharing: SharingState()

    class Receiving: SharingState()
    class FileOpened: SharingState()

    companion object {
        fun fromJSON(jsonString: String): SharingState? {
            val json = JSONObject(jsonString)
            // A missing or unrecognised type matches no branch and falls to the else, so the
            // caller gets null rather than an exception.
            val type = json.optString("type")

            return when(type) {
                Idle::class.simpleName -> Idle()
                PickingFile::class.simpleName -> PickingFile()
                // toJSON stores names as a JSON array, read back here.
                FilePicked::class.simpleName -> FilePicked(
                    fileType = FileTypes.valueOf(json.getString("fileType")),
                    names = json.getJSONArray("names").let { names -> List(names.length()) { names.getString(it) } }
                )

                FileStatusUpdate::class.simpleName -> FileStatusUpdate(
                    // TODO: Add persistable message
                    UIMessage(R.string.sending_file)
                )
                Sharing::class.simpleName -> Sharing()
                Receiving::class.simpleName -> Receiving()
                FileOpened::class.simpleName -> FileOpened()
                else -> null
            }
        }

        fun toJSON(state: SharingState): JSONObject {
            val json = JSONObject()

            val type = when(state) {
                is Idle -> Idle::class.simpleName
                is PickingFile -> PickingFile::class.simpleName
                is FilePicked -> {
                    // The enum name is what FileTypes.valueOf expects on read; a name not in
                    // FileTypes makes valueOf throw IllegalArgumentException.
                    json.put("fileType", state.fileType.name)
                    json.put("names", JSONArray(state.names))
                    FilePicked::class.simpleName
                }

                is FileStatusUpdate -> FileStatusUpdate::class.simpleName
                is Sharing -> Sharing::class.simpleName
                is Receiving -> Receiving::class.simpleName
                is FileOpened -> FileOpened::class.simpleName
            }

            // The type is added last because the when above has to run first to pick it.
            json.put("type", type)

            return json
        }

        /**
         * True for every state except PickingFile and FileOpened.
         */
        fun CheckIfNeedsToReset(state: SharingState): Boolean =
            state !is PickingFile && state !is FileOpened
    }
}
