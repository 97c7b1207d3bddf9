/*
 * Runs the main UI observer's refresh as a Runnable for the wifi receiver.
 */
package com.dalvebex.share.scenes.main

class MainControllerWifiRefreshRunnable(private val receiver: MainControllerWifiStateReceiver) :
    Runnable {

    override fun run() {
        receiver.mainController.mainUIObserver.onRefresh()
    }
}
