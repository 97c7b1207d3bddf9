/*
 * Reads one framed share message from a stream: an 8-byte header, then a UTF-8 JSON metadata block
 * that becomes a CMDList, then an optional binary payload for new-data and clipboard commands.
 * Every read goes through getDataFromStream. It keeps reading until the exact byte count has
 * arrived and reports progress along the way.
 */
package com.dalvebex.share.utils

import android.util.Log
import com.dalvebex.share.services.data.CMDList
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer

object ShareEventParser {

    fun parseShareEvent(stream: InputStream?, parsingProgress: ((Int, Int) -> Unit)? = null): CMDList? {
        if(stream == null || stream.available() == 0) return null
        // Header: total size and metadata length, each a 4-byte little-endian int
        val headerBuffer = getDataFromStream(stream, 8)
        val headerTotalSizeBuffer = headerBuffer.copyOfRange(0,4)
        val metadataLengthBuffer = headerBuffer.copyOfRange(4,8)
        // The header ints arrive little-endian, but ByteBuffer reads big-endian by default, so
        // each 4-byte slice is reversed first.
        headerTotalSizeBuffer.reverse()
        metadataLengthBuffer.reverse()

        val headerTotalSize = ByteBuffer.wrap(headerTotalSizeBuffer).int
        if(headerTotalSize == 0) return null
        val metadataLength = ByteBuffer.wrap(metadataLengthBuffer).int
        // The sum is checked as a Long so that metadataLength + 4 cannot overflow. After this
        // check, the payload size computed below is never negative.
        if (headerTotalSize < 0 || metadataLength < 0 || metadataLength.toLong() + 4 > headerTotalSize.toLong()) return null

        val metadata = getDataFromStream(stream, metadataLength)
        val metadataJSON = String(metadata, Charsets.UTF_8)
        val cmdResult = CMDList.fromJSON(metadataJSON)
        if(cmdResult is CMDList.NewData) {
            // The total covers the 4-byte length field, the metadata and the payload. For example,
            // a total of 110 with 30 bytes of metadata leaves 76 payload bytes. With no payload,
            // the parsed command is returned unchanged.
            val dataSize = headerTotalSize - (metadataLength + 4)
            if(dataSize > 0) {
                Log.e("PARSER", "Size: $dataSize")
                val data = getDataFromStream(stream, dataSize, parsingProgress)
                return cmdResult.copy(data = data)
            }
        } else if (cmdResult is CMDList.ClipBoardData) {
            val dataSize = headerTotalSize - (metadataLength + 4)
            if(dataSize > 0) {
                Log.e("PARSER", "Size: $dataSize")
                val data = getDataFromStream(stream, dataSize, parsingProgress)
                return cmdResult.copy(data = data)
            }
        }
        return cmdResult
    }

    private fun getDataFromStream(stream: InputStream?, size: Int, parsingProgress: ((Int, Int) -> Unit)? = null): ByteArray {
        val chunkSize = minOf(size, DEFAULT_BUFFER_SIZE)
        val data = ByteArrayOutputStream(chunkSize)
        val buffer = ByteArray(chunkSize)
        var totalBytesRead = 0
        while (totalBytesRead < size) {
            // Asks only for the bytes still missing, so bytes that follow this message stay in the
            // stream. A null stream counts as one that has ended.
            val bytesRead = stream?.read(buffer, 0, minOf(buffer.size, size - totalBytesRead)) ?: -1
            // A stream that ends before the announced size is a broken message, not a shorter one.
            if (bytesRead < 0) {
                throw EOFException("$totalBytesRead of $size bytes")
            }
            data.write(buffer, 0, bytesRead)
            totalBytesRead += bytesRead
            parsingProgress?.invoke(totalBytesRead, size)
        }
        Log.e("PARSER", "BytesSize: $size")
        Log.e("PARSER", "TotalBytesRead: $totalBytesRead")
        return data.toByteArray()
    }

}
