package com.dalvebex.share.utils.file

import android.os.Environment
import java.io.File

object AndroidFs {

    /**
     * The file of that name in the public Downloads folder, which is created when missing.
     */
    fun getFileFromDownloadsDir(fileName: String): File {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        downloads.mkdirs()
        return File(downloads, fileName)
    }
}
