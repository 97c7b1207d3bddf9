/*
 * Defines the three kinds of work GeneralDataSource can run. Each variant carries the inputs that
 * its worker takes.
 */
package com.dalvebex.share.utils.generaldatasource.data

import android.content.ContentResolver
import com.dalvebex.share.services.data.CMDList

sealed class GeneralRequest{

    data class GetRemoteFile(
        val uris: List<String>,
        val contentResolver: ContentResolver
    ): GeneralRequest()

    data class SendRequest(
        val request: CMDList,
        val isRemote: Boolean,
        val toIp: String? = null
    ): GeneralRequest()

    /**
     * Because data is a ByteArray, the generated equals compares it by reference. Two requests
     * holding equal bytes are therefore not equal.
     */
    data class ReconstructFile(
        val fileRequestId: String,
        val data: ByteArray?,
        val clientId: String,
        val pathForFile: String,
        val fileName: String,
        val progressPercentage: Int,
        val isFirstChunk: Boolean,
        val isFinalChunk: Boolean
    ): GeneralRequest()

}
