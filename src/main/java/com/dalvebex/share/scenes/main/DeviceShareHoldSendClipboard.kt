/*
 * Sends clipboard text to a device. It wraps the text's bytes with a fresh random id and the
 * account name and stores that in the model's clipboard map. It then submits the entry, addressed
 * to the model's selected device.
 */
package com.dalvebex.share.scenes.main

import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.generaldatasource.data.GeneralRequest
import java.util.UUID

class DeviceShareHoldSendClipboard(
    private val listener: MainControllerDevicesListItemListener,
    private val pasteData: String?,
    private val device: DeviceItem
) : () -> Unit {
    override fun invoke() {
        val idClipboard = UUID.randomUUID().toString()

        // A null pasteData throws here, before anything is stored or sent.
        listener.controller.model.clipboardIdMap[idClipboard] = CMDList.ClipBoardData(
            CMDList.CLIPBOARD_DATA,
            idClipboard,
            listener.controller.activeAccount.name,
            pasteData!!.toByteArray()
        )

        // Reads back the entry just stored under the same id.
        val clipBoardData: CMDList =
            listener.controller.model.clipboardIdMap[idClipboard]!!

        listener.controller.generalDataSource.submitRequest(
            GeneralRequest.SendRequest(
                clipBoardData,
                isRemote = device.isRemote,
                toIp = listener.controller.model.selectedDevice?.hostAddress
            )
        )
    }
}
