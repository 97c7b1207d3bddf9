/*
 * Retries a file send by calling the wrapped send action again.
 */
package com.dalvebex.share.scenes.main

class DeviceShareClickedRetry(private val sendFileRequest: DeviceShareClickedSendFile) :
    () -> Unit {
    override fun invoke() {
        sendFileRequest()
    }
}
