/*
 * Runs the main UI observer's refresh when posted, as the network callback does on the UI thread.
 */
package com.dalvebex.share.scenes.main

class MainControllerNetworkCallbackListenerOnAvailable(private val listener: MainControllerNetworkCallbackListener) :
    Runnable {

    override fun run() {
        listener.controller.mainUIObserver.onRefresh()
    }
}
