/*
 * Writes one chunk of a transferred file to disk per worker: the first chunk creates or truncates
 * the file and later chunks append to it. On the last chunk, the assembled file is copied into the
 * downloads directory and the partial file is deleted. work runs these steps inside Result.of,
 * then folds the outcome into Progress, Success, or a Failure built by catchException. Chunks must
 * be processed in order because each one appends.
 */
package com.dalvebex.share.utils.generaldatasource.workers

import android.util.Log
import com.github.kittinunf.result.Result
import com.dalvebex.share.R
import com.dalvebex.share.bgworker.BackgroundWorker
import com.dalvebex.share.bgworker.ProgressReporter
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.file.AndroidFs
import com.dalvebex.share.utils.generaldatasource.data.GeneralResult
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class ReconstructFileWorker(
    private val data: ByteArray?,
    private val fileRequestId: String,
    private val pathToWrite: String,
    private val fileName: String,
    private val isFirstChunk: Boolean,
    private val isLastChunk: Boolean,
    private val progress : Int,
    private val clientId: String,
    override val publishFn: (GeneralResult.ReconstructFile) -> Unit
) : BackgroundWorker<GeneralResult.ReconstructFile> {

    override val canBeParallelized = false

    override fun catchException(ex: Exception): GeneralResult.ReconstructFile {
        return GeneralResult.ReconstructFile.Failure(createErrorMessage(ex), ex)
    }

    override fun work(reporter: ProgressReporter<in GeneralResult.ReconstructFile>): GeneralResult.ReconstructFile {
        return Result.of<String, Exception>{
            // A null chunk becomes an exception here, so the fold below maps it to a Failure.
            if (data == null) throw NullPointerException()
            // The first chunk truncates any earlier file at pathToWrite, and later chunks append;
            // chunks of 4, 4 and 2 bytes give a 10-byte file.
            writeToExistingFile(pathToWrite, data, data.size, !isFirstChunk)

            // The last chunk completes the file, which is then moved to the downloads directory
            if (isLastChunk) moveFileToDownloads(File(pathToWrite)) else pathToWrite
        }.fold(
            success = {
                if (!isLastChunk) GeneralResult.ReconstructFile.Progress(fileRequestId, progress = progress) else {

                    // Here it holds the absolute destination path returned by moveFileToDownloads.
                    GeneralResult.ReconstructFile.Success(fileRequestId, it, clientId)
                }
            },
            failure = {
                catchException(it)
            }
        )
    }

    override fun cancel() {
        TODO("not implemented")
    }

    /**
     * Every exception type gets the same message after its stack trace is printed.
     */
    private val createErrorMessage: (Exception) -> UIMessage = {
        it.printStackTrace()
        UIMessage(R.string.error_downloading_file)
    }

    private fun writeToExistingFile(filePath: String, bytes: ByteArray, size: Int, isAppend: Boolean) {
        BufferedOutputStream(FileOutputStream(File(filePath).absoluteFile, isAppend)).use { bos ->
            bos.write(bytes, 0, size)
        }
    }


    private fun getFileFromByteArray(pathToWrite: String, bytes: ByteArray, size: Int) : String {
        BufferedOutputStream(FileOutputStream(pathToWrite)).use { bos ->
            bos.write(bytes, 0, size)
        }

        return pathToWrite
    }

    /**
     * The partial file is deleted only after the copy finishes, so a failed copy leaves it in
     * place.
     */
    private fun moveFileToDownloads(file: File) : String {
        val destinationFile = AndroidFs.getFileFromDownloadsDir(baseFileName(fileName))
        FileInputStream(file).use {  input ->
            FileOutputStream(destinationFile).use {  output ->
                input.copyTo(output)
            }
        }
        file.delete()
        Log.e("NearbyShare", "File reconstructed: $fileName")

        return destinationFile.absolutePath
    }

    /**
     * Backslashes count as separators, so "a\\b/c.txt" gives "c.txt"; empty, "." and ".." results
     * are rejected.
     */
    private fun baseFileName(name: String): String {
        val baseName = File(name.replace('\\', '/')).name
        if (baseName.isEmpty() || baseName == "." || baseName == "..")
            throw IllegalArgumentException("Invalid file name")
        return baseName
    }
}
