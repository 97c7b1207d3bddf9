package com.dalvebex.share.utils.file

import java.io.File
import java.io.FileInputStream

object ChunkFileReader {

    /**
     * Hands the file to onChunk in order, in chunks of chunkSize bytes but the last, with the
     * zero-based chunk index. An empty file gives no chunk.
     */
    fun read(file: File, chunkSize: Int, onChunk: (ByteArray, Int) -> Unit) {
        FileInputStream(file).use { input ->
            val buffer = ByteArray(chunkSize)
            var index = 0
            while (true) {
                var filled = 0
                while (filled < chunkSize) {
                    val count = input.read(buffer, filled, chunkSize - filled)
                    if (count < 0) break
                    filled += count
                }
                if (filled == 0) return
                onChunk(buffer.copyOf(filled), index++)
                if (filled < chunkSize) return
            }
        }
    }
}
