/*
 * Groups the outcomes of three operations into nested sealed classes, each split into Success,
 * Progress and Failure, so a when over one operation's type is exhaustive without an else branch.
 */
package com.dalvebex.share.utils.generaldatasource.data

import com.dalvebex.share.utils.UIMessage

/**
 * Wrapper around results from [GeneralDataSource]
 */
sealed class GeneralResult {
    sealed class GetRemoteFile: GeneralResult() {
        data class Success(val remoteFiles: List<Pair<String, Long>>): GetRemoteFile()
        data class Progress(val progress: Int, val currentFile: Int, val totalFiles: Int): GetRemoteFile()
        data class Failure(val message: UIMessage, val exception: Exception): GetRemoteFile()
    }
    sealed class SendRequest: GeneralResult() {
        data class Success(val id: String, val cmd: Int, val clientIp: String?): SendRequest()
        data class Progress(val progress: Int, val currentFile: Int): SendRequest()
        /**
         * Failure repeats the id and cmd of Success, so either outcome can be matched to the
         * request it answers.
         */
        data class Failure(val id: String, val cmd: Int, val message: UIMessage, val exception: Exception): SendRequest()
    }

    sealed class ReconstructFile: GeneralResult() {
        data class Success(val id: String, val filePath: String, val clientId: String): ReconstructFile()
        /**
         * Only this Progress carries an id, unlike the Progress types of the other two operations.
         */
        data class Progress(val id: String, val progress: Int): ReconstructFile()
        data class Failure(val message: UIMessage, val exception: Exception): ReconstructFile()
    }
}
