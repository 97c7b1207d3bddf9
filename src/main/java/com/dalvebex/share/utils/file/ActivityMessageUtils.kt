package com.dalvebex.share.utils.file

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import com.dalvebex.share.scenes.ActivityMessage

object ActivityMessageUtils {

    /**
     * Reads the files a picker returned, several in clipData or one in data. Uris that cannot be
     * read are skipped; null when none is left.
     */
    fun getAddFilesActivityMessage(
        data: Intent,
        contentResolver: ContentResolver,
        context: Context,
        areForManualAttachments: Boolean
    ): ActivityMessage? {
        val clipData = data.clipData
        val uris = if (clipData != null) {
            (0 until clipData.itemCount).mapNotNull { clipData.getItemAt(it).uri }
        } else {
            listOfNotNull(data.data)
        }
        val files = uris.mapNotNull { FileUtils.getPathAndSizeFromUri(it, contentResolver, context, data) }
        return when {
            files.isEmpty() -> null
            areForManualAttachments -> ActivityMessage.AddAttachments(files, false)
            else -> ActivityMessage.Files(files, false)
        }
    }
}
