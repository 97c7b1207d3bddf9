/*
 * Runs a BackgroundWorker on an AsyncTask and passes both its progress values and its final result
 * to the worker's publishFn.
 */
package com.dalvebex.share.bgworker

import android.annotation.SuppressLint
import android.os.AsyncTask

class AsyncTaskWorkRunner : WorkRunner {
    override fun workInBackground(worker: BackgroundWorker<*>) {
        WorkerAsyncTask(worker).apply {
            // Parallel workers go to the shared thread pool. Otherwise execute() uses AsyncTask's
            // default serial executor, so these tasks run one after another.
            if (worker.canBeParallelized) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                execute()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class WorkerAsyncTask<U>(private val worker: BackgroundWorker<U>) :
        AsyncTask<Void, U, U>() {
        override fun doInBackground(vararg params: Void?) =
            worker.work(object : ProgressReporter<U> {
                override fun report(progressPercentage: U) = publishProgress(progressPercentage)
            })

        /**
         * A null result from work is dropped, and publishFn is not called for it.
         */
        override fun onPostExecute(result: U?) {
            result?.let { worker.publishFn(it) }
        }

        /**
         * Runs on the UI thread, and every value passed to report reaches publishFn.
         */
        override fun onProgressUpdate(vararg values: U) {
            values.forEach { worker.publishFn(it) }
        }
    }
}
