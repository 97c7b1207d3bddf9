package com.dalvebex.share.scenes.main

import android.util.Log

import com.dalvebex.share.R
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.utils.UIMessage

/**
 * Handle click and hold on device list item.
 */
class MainControllerDevicesListItemListener(
    private val mainController: MainController
) : DevicesListItemListener {
    internal val controller get() = mainController

    /**
     * Handle click on devices list item.
     *
     * @param device: Device instance representing selected device.
     * @param position: Adapter position of selected item.
     * @return: Whether the event was consumed.
     */
    override fun onDeviceShareClicked(device: DeviceItem, position: Int): Boolean {
        // Only the Normal branch reports the click as consumed. Deselecting and clicks on
        // NotSelected items return false.
        var isPropagated = false
        if (device.state is DeviceItem.State.Selected) {
            mainController.model.devices.forEach {
                it.state = DeviceItem.State.Normal()
            }
            mainController.deviceWrapperListController?.update()
            mainController.model.selectedDevice = null
            // If files remain picked, the FilePicked state is rebuilt from them. Otherwise the
            // state falls back to Idle.
            if (mainController.model.filesData.isNotEmpty()) {
                mainController.setFilesPicked(mainController.model.filesData, false)
            } else {
                mainController.model.state = SharingState.Idle()
            }
            mainController.scene.updateState(mainController.model.state)
            // Pairs with the startTcpClient call made when a local device is selected. Remote
            // devices never open a client.
            if (!device.isRemote) {
                mainController.shareService.stopTcpClient()
            }
        } else if (device.state is DeviceItem.State.Normal) {
            device.state = DeviceItem.State.Selected(true)
            mainController.model.devices.forEach {
                // Every other device becomes NotSelected, so at most one device is ever Selected.
                if (it.id != device.id) it.state = DeviceItem.State.NotSelected()
            }
            mainController.deviceWrapperListController?.update()
            // Sending needs both the FilePicked state and a non-empty file list. Otherwise the
            // selection is rolled back below.
            if (mainController.model.state is SharingState.FilePicked &&
                mainController.model.filesData.isNotEmpty()) {
                mainController.model.selectedDevice = device
                val action = DeviceShareClickedSendFile(this, device)
                if (device.isRemote) {
                    action.invoke()
                } else {
                    // Local devices run the action through the callback given to startTcpClient.
                    // Remote devices run it at once, without a TCP client.
                    mainController.shareService.startTcpClient(device.hostAddress, device.port,
                        DeviceShareClickedRetry(action))
                }
            } else {
                // Without picked files the selection made above is undone: every device, including
                // this one, goes back to Normal.
                mainController.scene.showMessage(UIMessage(R.string.pick_file_first))
                mainController.model.devices.forEach {
                    it.state = DeviceItem.State.Normal()
                }
                mainController.deviceWrapperListController?.update()
            }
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
        val primaryClipData = mainController.clipboardManager.primaryClip
        val clipboardItem = primaryClipData?.getItemAt(0)
        val clipboardText = clipboardItem?.text?.toString()
        // Only text from the first clip item is shared. The state moves to Sharing before any
        // connection is made.
        if (clipboardText != null) {
            mainController.model.selectedDevice = device
            mainController.model.state = SharingState.Sharing()
            val action = DeviceShareHoldSendClipboard(this, clipboardText, device)
            if (device.isRemote) {
                action.invoke()
            } else {
                mainController.shareService.startTcpClient(device.hostAddress, device.port,
                    DeviceShareHoldRetry(action))
            }
            isPropagated = true
        } else if (clipboardItem?.uri == null) {
            Log.e("NearbyShareLog", "Clipboard contains an invalid data type")
        }
        return isPropagated
    }
}
