/*
 * Retries a clipboard send by calling the wrapped send action again.
 */
package com.dalvebex.share.scenes.main

class DeviceShareHoldRetry(private val sendClipboardData: DeviceShareHoldSendClipboard) :
    () -> Unit {
    override fun invoke() {
        sendClipboardData()
    }
}
