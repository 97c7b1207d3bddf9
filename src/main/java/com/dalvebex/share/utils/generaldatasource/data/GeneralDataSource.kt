/*
 * Turns each kind of GeneralRequest into a matching background worker and passes the request's
 * fields to it. Each worker reports its results through the flushResults callback it is given.
 */
package com.dalvebex.share.utils.generaldatasource.data

import com.dalvebex.share.bgworker.BackgroundWorkManager
import com.dalvebex.share.bgworker.BackgroundWorker
import com.dalvebex.share.bgworker.WorkRunner
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.utils.generaldatasource.workers.GetRemoteFileWorker
import com.dalvebex.share.utils.generaldatasource.workers.ReconstructFileWorker
import com.dalvebex.share.utils.generaldatasource.workers.SendRequestWorker
import java.io.File

class GeneralDataSource(
    override val runner: WorkRunner,
    private val shareService: ShareService,
    private val filesDir: File,
    private val cacheDir: File,
    private val storage: KeyValueStorage
): BackgroundWorkManager<GeneralRequest, GeneralResult>(){

    /**
     * Picks the worker by request subtype. GeneralRequest is sealed, so this when needs no else
     * branch, and a new subtype will not compile until it gets a case here.
     */
    override fun createWorkerFromParams(
        params: GeneralRequest,
        flushResults: (GeneralResult) -> Unit
    ): BackgroundWorker<*> {
        return when (params) {
            is GeneralRequest.GetRemoteFile -> {
                GetRemoteFileWorker(
                    uris = params.uris,
                    contentResolver = params.contentResolver,
                ) {
                    flushResults(it)
                }
            }
            is GeneralRequest.SendRequest -> {
                // Only this branch uses shareService. toIp stays null unless the request sets it.
                SendRequestWorker(
                    params.request, shareService, params.isRemote, params.toIp
                ) {
                    flushResults(it)
                }
            }
            is GeneralRequest.ReconstructFile -> {
                // The chunk fields are passed by position, so their order must match
                // ReconstructFileWorker's constructor. Several share a type (Strings, Booleans),
                // so swapping two of them would still compile.
                ReconstructFileWorker(
                    params.data,
                    params.fileRequestId,
                    params.pathForFile,
                    params.fileName,
                    params.isFirstChunk,
                    params.isFinalChunk,
                    params.progressPercentage,
                    params.clientId
                ) {
                    flushResults(it)
                }
            }
        }
    }

}
