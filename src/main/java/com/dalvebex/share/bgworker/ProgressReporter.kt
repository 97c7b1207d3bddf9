/*
 * Callback through which running work passes progress values outward.
 */
package com.dalvebex.share.bgworker

interface ProgressReporter<T> {
    fun report(progressPercentage: T)
}
