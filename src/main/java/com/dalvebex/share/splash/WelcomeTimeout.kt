/*
 * Delays one callback by timeToWait milliseconds on the Handler's looper and holds the listener
 * weakly. cancel stops the callback from doing anything but leaves it in the queue.
 */
package com.dalvebex.share.splash

import android.os.Handler
import java.lang.ref.WeakReference

class WelcomeTimeout(val timeToWait: Long, listener: Listener) {

    interface Listener {
        fun onTimeout()
    }

    val handler: Handler = Handler()
    val listenerRef: WeakReference<Listener> =
            WeakReference(listener)

    fun start() {
        handler.postDelayed({
            listenerRef.get()?.onTimeout()
        }, timeToWait)
    }

    fun cancel() {
        listenerRef.clear()
    }
}
