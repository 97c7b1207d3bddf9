package com.dalvebex.share.utils.file

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.dalvebex.share.db.FileTypes
import java.io.File
import java.net.URLConnection

object FileUtils {

    /**
     * A file URI, or a content URI whose provider names a readable local file, gives that path and
     * its size. Any other content URI gives the URI itself with size -1, so its bytes are copied
     * before sending. Null when nothing can be read.
     */
    fun getPathAndSizeFromUri(
        uri: Uri,
        contentResolver: ContentResolver,
        context: Context,
        intent: Intent?
    ): Pair<String, Long>? {
        val localPath = when (uri.scheme) {
            null, ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> try {
                contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                    val column = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (column >= 0 && it.moveToFirst()) it.getString(column) else null
                }
            } catch (e: Exception) {
                null
            }
            else -> return null
        }
        val file = localPath?.let { File(it) }
        return when {
            file != null && file.isFile && file.canRead() -> Pair(file.absolutePath, file.length())
            uri.scheme == ContentResolver.SCHEME_CONTENT -> Pair(uri.toString(), -1L)
            else -> null
        }
    }

    fun getAttachmentTypeFromPath(path: String): FileTypes {
        val mimeType = getMimeType(path)
        return when {
            mimeType.startsWith("image/") -> FileTypes.IMAGE
            mimeType.startsWith("audio/") -> FileTypes.AUDIO
            mimeType.startsWith("video/") -> FileTypes.VIDEO
            else -> when (getExtension(path)) {
                "pdf" -> FileTypes.PDF
                "xls", "xlsx", "csv", "ods" -> FileTypes.EXCEL
                "doc", "docx", "txt", "rtf", "odt" -> FileTypes.WORD
                "ppt", "pptx", "odp" -> FileTypes.PPT
                else -> FileTypes.DEFAULT
            }
        }
    }

    fun getName(path: String): String = path.substringAfterLast('/')

    fun getMimeType(path: String): String {
        val extension = getExtension(path)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            ?: URLConnection.guessContentTypeFromName(getName(path))
            ?: "application/octet-stream"
    }

    private fun getExtension(path: String): String =
        getName(path).substringAfterLast('.', "").lowercase()
}
