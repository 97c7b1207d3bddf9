/*
 * Sends one command to a peer through the share service and returns the outcome as a SendRequest
 * result. For new-data commands, each listed file is read in chunks and each chunk goes out in its
 * own request, with a percentage reported per chunk. Clipboard commands send their bytes in one
 * request, and any other command is sent with no payload. A deny sent locally (not remote) also
 * shuts down the client connection. Any exception thrown along the way becomes a Failure carrying
 * the command's id and cmd; otherwise the result is a Success.
 */
package com.dalvebex.share.utils.generaldatasource.workers

import android.util.Log
import com.github.kittinunf.result.Result
import com.dalvebex.share.R
import com.dalvebex.share.bgworker.BackgroundWorker
import com.dalvebex.share.bgworker.ProgressReporter
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.Constants
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.file.ChunkFileReader
import com.dalvebex.share.utils.generaldatasource.data.GeneralResult
import java.io.File

class SendRequestWorker(
    private val event: CMDList,
    private val shareService: ShareService,
    private val isRemote: Boolean,
    private val clientIp: String?,
    override val publishFn: (GeneralResult.SendRequest) -> Unit
    ) : BackgroundWorker<GeneralResult.SendRequest> {

    /**
     * Set to false, so the background worker framework is told not to run this send alongside
     * other work.
     */
    override val canBeParallelized: Boolean = false
    private val chunkSize = Constants.General.FILE_CHUNK_SIZE

    /**
     * Builds the Failure result from the event's id and cmd, a readable message and the exception
     * itself; work also routes its own caught errors through here.
     */
    override fun catchException(ex: Exception): GeneralResult.SendRequest {
        return GeneralResult.SendRequest.Failure(event.id, event.cmd, createErrorMessage(ex), ex)
    }

    /**
     * Prints the stack trace and wraps the exception text in an unknown-error UIMessage.
     */
    private val createErrorMessage: (Exception) -> UIMessage = { ex: Exception ->
        ex.printStackTrace()
        UIMessage(R.string.unknown_error, ex.toString())
    }

    override fun work(
        reporter: ProgressReporter<in GeneralResult.SendRequest>
    ): GeneralResult.SendRequest {
        // Result.of captures any exception thrown in this block, so a failed send, missing
        // clipboard data or a missing client IP ends as a Failure value instead of propagating.
        Result.of<Unit, Exception> {
            if (event is CMDList.NewData) {
                // We have to send the data chunked
                for (file in event.files) {
                    Log.e("NearbyShare", "Sending file ${file.filepath}")
                    val fileToSend = File(file.filepath)
                    // The chunk count is the file length rounded up to whole chunks. For example, a
                    // 2.5 MB file gives 3 chunks, so the percent after the first chunk is (0 + 1) *
                    // 100 / 3 = 33.
                    val chunks = (fileToSend.length() + chunkSize - 1) / chunkSize
                    // The callback gets each chunk with its zero-based loop index, and the length
                    // sent is taken from the chunk itself rather than from chunkSize.
                    ChunkFileReader.read(fileToSend, chunkSize) { chunk: ByteArray, loops: Int ->
                        shareService.sendRequest(event, chunk, chunk.size, clientIp, isRemote)
                        // Adding one to the index makes the last chunk reach 100; with 3 chunks,
                        // the final index 2 gives 3 * 100 / 3 = 100.
                        val percent = ((loops + 1) * 100 / chunks ).toInt()
                        // The file position comes from indexOf, so a file listed twice reports the
                        // index of its first entry.
                        reporter.report(
                            GeneralResult.SendRequest.Progress(
                                percent,
                                event.files.indexOf(file)
                            )
                        )
                    }

                }

            } else if (event is CMDList.ClipBoardData) {
                // Clipboard commands with null data throw here, which ends as a Failure before
                // anything is sent.
                val clipBoardData = event.data ?: throw NullPointerException()
                shareService.sendRequest(event, clipBoardData, clipBoardData.size, clientIp, isRemote)
            } else {
                // Commands other than new data and clipboard data carry no body: null bytes and a
                // length of 0.
                shareService.sendRequest(event, null, 0, clientIp, isRemote)
            }
            when {
                // This runs after the request was sent, so a null clientIp here still yields a
                // Failure even though the deny went out.
                event is CMDList.Deny && !isRemote -> shareService.shutDownClientConnection(clientIp ?: throw NullPointerException())
            }
        }.let {
            return when (it) {
                is Result.Success -> {
                    GeneralResult.SendRequest.Success(event.id, event.cmd, clientIp)
                }

                is Result.Failure -> {
                    catchException(it.error)
                }
            }
        }
    }

    override fun cancel() {
        TODO("not implemented")
    }
}
