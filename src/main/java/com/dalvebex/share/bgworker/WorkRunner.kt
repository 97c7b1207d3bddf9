/*
 * Strategy for where and how a worker is executed.
 */
package com.dalvebex.share.bgworker

interface WorkRunner {
    fun workInBackground(worker: BackgroundWorker<*>)
}
