/*
 * Redraws the controller's device list, when one exists, as a Runnable.
 */
package com.dalvebex.share.scenes.main

class MainControllerOnStartRefreshRunnable(private val action:  MainControllerOnStartAction) :
    Runnable {

    override fun run() {
        action.mainController.deviceWrapperListController?.update()
    }
}
