/*
 * Reacts to taps and long presses on device list entries by changing device states in the
 * controller's model, redrawing the list and starting a send. A tap toggles selection: tapping a
 * selected device clears every selection, and tapping a Normal device selects it and sends the
 * picked files. A long press sends the clipboard text to the device. For a remote device the send
 * action runs at once; for any other device it is passed to startTcpClient inside a retry wrapper.
 */
package com.dalvebex.share.scenes.main

import android.util.Log

import com.dalvebex.share.R
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.utils.UIMessage

/**
 * Handle click and hold on device list item.
 */
class MainControllerDevicesListItemListener(
    internal val controller: MainController
) : DevicesListItemListener {

    /**
     * Handle click on devices list item.
     *
     * @param device: Device instance representing selected device.
     * @param position: Adapter position of selected item.
     * @return: Whether the event was consumed.
     */
    override fun onDeviceShareClicked(device: DeviceItem, position: Int): Boolean {
        var isPropagated = false
        // Only Selected and Normal states act here; a NotSelected device is ignored and the method
        // returns false.
        if (device.state is DeviceItem.State.Selected) {
            controller.model.devices.forEach {
                it.state = DeviceItem.State.Normal()
            }
            controller.deviceWrapperListController?.update()
            controller.model.selectedDevice = null
            if (controller.model.filesData.isNotEmpty()) {
                // Picked files are kept, so the state is rebuilt from them; with no files the
                // state falls back to Idle.
                controller.setFilesPicked(controller.model.filesData, false)
            } else {
                controller.model.state = SharingState.Idle()
            }
            controller.scene.updateState(controller.model.state)
            // Only a non-remote device has a TCP client to stop.
            if (!device.isRemote) {
                controller.shareService.stopTcpClient()
            }
        } else if (device.state is DeviceItem.State.Normal) {
            device.state = DeviceItem.State.Selected(true)
            controller.model.devices.forEach {
                if (it.id != device.id) it.state = DeviceItem.State.NotSelected()
            }
            controller.deviceWrapperListController?.update()
            // Files are sent only when the state is FilePicked and the file list is not empty.
            if (controller.model.state is SharingState.FilePicked &&
                controller.model.filesData.isNotEmpty()) {
                controller.model.selectedDevice = device
                val action = DeviceShareClickedSendFile(this, device)
                if (device.isRemote) {
                    action.invoke()
                } else {
                    controller.shareService.startTcpClient(device.hostAddress, device.port,
                        DeviceShareClickedRetry(action))
                }
            } else {
                // Without picked files the selection is undone at once, after a prompt to pick a
                // file.
                controller.scene.showMessage(UIMessage(R.string.pick_file_first))
                controller.model.devices.forEach {
                    it.state = DeviceItem.State.Normal()
                }
                controller.deviceWrapperListController?.update()
            }
            // True for a Normal device even when no file was picked.
            isPropagated = true
        }
        return isPropagated
    }

    /**
     * Handle hold on devices list item.
     *
     * @param device: Device instance representing selected device.
     * @param position: Adapter position of selected item.
     * @return: Whether the event was consumed.
     */
    override fun onDeviceShareHold(device: DeviceItem, position: Int): Boolean {
        var isPropagated = false
        val primaryClipData = controller.clipboardManager.primaryClip
        val clipboardItem = primaryClipData?.getItemAt(0)
        val clipboardText = clipboardItem?.text?.toString()
        // Any device state is accepted here, unlike a tap; only a clipboard item with text is
        // sent.
        if (clipboardText != null) {
            controller.model.selectedDevice = device
            controller.model.state = SharingState.Sharing()
            val action = DeviceShareHoldSendClipboard(this, clipboardText, device)
            if (device.isRemote) {
                action.invoke()
            } else {
                controller.shareService.startTcpClient(device.hostAddress, device.port,
                    DeviceShareHoldRetry(action))
            }
            isPropagated = true
        } else if (clipboardItem?.uri == null) {
            Log.e(ShareService.SERVICE_TAG, "Clipboard contains an invalid data type")
        }
        return isPropagated
    }
}
