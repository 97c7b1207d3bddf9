/*
 * Starts a file share to a device. It marks the model as Sharing and pushes that state to the
 * scene on the UI thread. It then builds a file request with a fresh random id from the picked
 * files and the active account, records it by id, and submits it to the general data source.
 */
package com.dalvebex.share.scenes.main

import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.Constants
import com.dalvebex.share.utils.generaldatasource.data.GeneralRequest
import java.util.UUID

class DeviceShareClickedSendFile(
    private val listener: MainControllerDevicesListItemListener,
    private val device: DeviceItem
) : () -> Unit {

    override fun invoke() {
        listener.controller.model.state = SharingState.Sharing()
        listener.controller.host.runOnUiThread {
            listener.controller.scene.updateState(listener.controller.model.state)
        }

        // 1 MiB chunks
        val request = CMDList.FileRequest(
            CMDList.FILE_REQUEST,
            UUID.randomUUID().toString(),
            listener.controller.model.filesData,
            listener.controller.activeAccount.name,
            listener.controller.activeAccount.avatar.ordinal,
            Constants.General.FILE_CHUNK_SIZE
        )

        // Kept by id so onRetrySendFile can resend these files later and onCancelRetry can drop
        // the request.
        listener.controller.model.requestIdMap[request.id] = request

        // The address comes from the model's selected device, not from the device passed in, so
        // toIp is null when nothing is selected.
        listener.controller.generalDataSource.submitRequest(
            GeneralRequest.SendRequest(
                request,
                isRemote = device.isRemote,
                toIp = listener.controller.model.selectedDevice?.hostAddress
            )
        )
    }
}
