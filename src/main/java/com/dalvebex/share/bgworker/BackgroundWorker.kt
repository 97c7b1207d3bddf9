/*
 * Contract for background work, its error fallback, result publishing and cancellation.
 */
package com.dalvebex.share.bgworker

interface BackgroundWorker<T> {
    fun work(reporter: ProgressReporter<in T>): T?
    fun catchException(ex: Exception) : T

    val publishFn: (T) -> Unit
    val canBeParallelized: Boolean
    fun cancel()
}
