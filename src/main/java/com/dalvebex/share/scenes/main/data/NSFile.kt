/*
 * Holds one attachment's path, size, MIME type and upload progress, and converts lists of them to
 * and from JSON arrays. Each object uses the keys name, size, mimeType and uploadProgress.
 * fromJSONArray hands each element to fromJSON, which reads the same keys that toJSON writes.
 */
package com.dalvebex.share.scenes.main.data

import com.dalvebex.share.utils.file.FileUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * uploadProgress defaults to -1, which fromJSON also uses when the key is absent.
 */
data class NSFile(val filepath: String, var size: Long, val mimeType: String, var uploadProgress: Int = -1) {
    constructor(filepath: String, size: Long): this(filepath, size, FileUtils.getMimeType(filepath))

    companion object {
        @Throws(JSONException::class)
        fun fromJSON(jsonString: String): NSFile {
            val json = JSONObject(jsonString)
            val filepath = json.getString("name")
            val size = json.getLong("size")
            val mimeType = json.getString("mimeType")
            val uploadProgress = if (json.has("uploadProgress")) { json.getInt("uploadProgress")} else -1

            return NSFile(filepath, size, mimeType, uploadProgress)
        }

        fun fromJSONArray(jsonString: String): List<NSFile> {
            val array = JSONArray(jsonString)
            return (0..array.length() - 1).map { i ->
                val obj = array.getJSONObject(i)
                // Each element is turned back into a string so fromJSON can parse it again. A
                // non-object element makes getJSONObject throw JSONException.
                fromJSON(obj.toString())
            }
        }

        fun toJSON(attachments: List<NSFile>, onlyName: Boolean = false): JSONArray {
            val json = JSONArray()
            attachments.forEach {file ->
                val obj = JSONObject()
                // With onlyName, the path is cut to its file name, so reading that output back
                // yields an NSFile whose filepath is only the name.
                obj.put("name", if (onlyName) FileUtils.getName(file.filepath) else file.filepath)
                obj.put("uploadProgress", file.uploadProgress)
                obj.put("size", file.size)
                obj.put("mimeType", file.mimeType)

                json.put(obj)
            }
            return json
        }
    }
}
