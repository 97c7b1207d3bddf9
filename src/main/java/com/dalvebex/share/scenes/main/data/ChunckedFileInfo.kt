/*
 * Tracks one file's chunk progress: its path, current chunk, fixed total count and chunk size.
 */
package com.dalvebex.share.scenes.main.data

data class ChunckedFileInfo (
    var path: String,
    var currentChunk: Int,
    val totalChunks: Int,
    var chunkSize: Int
)
