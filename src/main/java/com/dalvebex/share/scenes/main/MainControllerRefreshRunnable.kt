/*
 * Restarts the service on the running thread, then on the UI thread clears the refreshing flag,
 * updates the indicator and redraws the device list.
 */
package com.dalvebex.share.scenes.main

class MainControllerRefreshRunnable(private val observer: MainControllerMainUIObserver): Runnable {
	override fun run() {
		observer.controller.startService()
		observer.controller.host.runOnUiThread {
			observer.controller.model.isRefreshing = false
			observer.controller.scene.showRefresh(observer.controller.model.isRefreshing)
			observer.controller.deviceWrapperListController?.update()
		}
	}
}
