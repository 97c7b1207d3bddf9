/*
 * Formats byte counts and remaining-time estimates for display. The transfer-time estimate relies
 * on a caller-owned list of recent timestamps, which must persist between calls.
 */
package com.dalvebex.share.utils

import kotlin.math.ceil
import kotlin.math.ln
import kotlin.math.pow

object Utility {

    enum class VibrationType {
        OneShot,
        Twice
    }

    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return "$bytes B"
        // The exponent picks the unit: 1536 bytes in binary mode gives exp 1, prefix Ki, and the
        // result 1.5 KiB.
        val exp = (ln(bytes.toDouble()) / ln(unit.toDouble())).toInt()
        val prefix = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        return String.format("%.1f %sB", bytes / unit.toDouble().pow(exp), prefix)
    }

    /**
     * Estimates the remaining time from the average interval between the last recorded time frames
     * (at most five are kept). Returns -1 on the first call.
     */
    fun calculateRemainingTime(timeFrames: MutableList<Long>, chunksTransferred: Int, totalChunks: Int): Long {
        if(timeFrames.isEmpty()) {
            timeFrames.add(System.currentTimeMillis())
            return -1
        }
        if(timeFrames.size >= 5) {
            timeFrames.removeAt(0)
        }
        timeFrames.add(System.currentTimeMillis())

        var runningTotal = 0.0
        var runningAverage = 0.0
        // Sums the gaps between consecutive timestamps, and dividing by size - 1 gives the mean
        // gap. For example, timestamps 1000, 1200 and 1500 give a mean gap of 250 ms.
        timeFrames.forEach { v ->
            if (runningAverage == 0.0) {
                runningAverage = v.toDouble()
                return@forEach
            }
            runningTotal += v - runningAverage
            runningAverage = v.toDouble()
        }
        runningAverage = runningTotal / (timeFrames.size - 1)

        // Multiplies the mean gap by the chunks left: 250 ms with 4 chunks remaining gives 1000
        // ms.
        return (ceil((totalChunks.toDouble() - chunksTransferred)) * runningAverage).toLong()
    }

    fun prettyPrintRemainingTime(ms: Long): String {
        return if (ms > 3600000) {
            val hours = ceil(ms / 3600000.0).toInt()
            "$hours hour(s)"
        } else if (ms > 60000) {
            val min = ceil(ms / 60000.0).toInt()
            "$min min(s)"
        } else {
            // Seconds are truncated, while minutes and hours round up, so 90000 ms shows as 2
            // min(s).
            val sec = ms / 1000
            "$sec sec(s)"
        }
    }
}
