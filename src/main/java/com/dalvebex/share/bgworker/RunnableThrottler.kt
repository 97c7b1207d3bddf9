/*
 * Delays runnables so that only the last one pushed within an interval runs.
 */
package com.dalvebex.share.bgworker

import android.os.Handler

import java.lang.ref.WeakReference

interface RunnableThrottler {

    val interval: Long

    fun push(newRunnable: Runnable)
    fun cancel()

    open class Default(override val interval: Long) : RunnableThrottler {

        private var queuedRunnable: Runnable? = null
        // Handler() binds to the looper of the thread that creates this object.
        private val handler = Handler()

        override fun push(newRunnable: Runnable) {

            queuedRunnable = newRunnable

            val newRunnableWeakRef = WeakReference(newRunnable)

            handler.postDelayed(object: Runnable {
                override fun run() {
                    // Only the newest push survives. With pushes of A at 0 ms and B at 100 ms and
                    // an interval of 300, the check at 300 sees B queued, not A, and does nothing,
                    // and B runs at 400.
                    if (queuedRunnable == newRunnableWeakRef.get()) {
                        clearQueuedRunnable()
                    }
                }
            },
                interval)
        }

        private fun clearQueuedRunnable() {
            queuedRunnable?.run()
            queuedRunnable = null
        }

        // Pending checks then find null queued and run nothing.
        override fun cancel() {
            queuedRunnable = null
        }
    }
}
