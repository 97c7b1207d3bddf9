package com.dalvebex.share.services

import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.UIMessage

/**
 * Interface should be implemented by the calling activity to listen for 
 * and respond to device, client, server, and error messages.
 */
interface ShareEventListener {

    /* Device Discovery */

    /**
     * Called whenever a new device is advertising that they can receive files.
     *
     * @param device  Device doesn't need to be used on other side. Just an info for displaying.
     */
    fun onNewDeviceFound(device: DeviceItem)
    
    /**
     * Called whenever a device previously discovered is no longer advertising to receive files.
     *
     * @param deviceId  ID of device
     */
    fun onDeviceLost(deviceId: String)

    /* Socket - Sending to receiver */

    /**
     * Every time cmd from the client is encountered, you can react to send next file digest, next file content,
     * last file sent, or done to the client. You can also send an error if something goes wrong.
     *
     * @param clientId  ID of the client.
     * @param cmdList  CMDList of the event.
     */
    fun newServerEvent(clientId: String, cmdList: CMDList)

    /* Server - receiving from sender */

    /**
     * Every time cmd from the server is encountered, you can react to start file,
     * and send next file content to the server. You can also send an error if something goes wrong.
     *
     * @param cmdList  CMDList of the event.
     */
    fun newClientEvent(cmdList: CMDList)

    /* Error for User */

    /**
     * Can be called anytime errors occur.
     *
     * @param message  errorMessage to show to user.
     */
    fun onErrorForUser(message: UIMessage?)

    /* Device Discovery */

    /**
     * Can be triggered at anytime for devices found.
     *
     * @param list  a list of devices you could send files to
     */
    fun socketIORequestedDevices(list: List<DeviceItem>)

    /**
     * Can be triggered at anytime for devices found.
     *
     * @param list  a list of devices you could send files to
     */
    fun socketIODevicesUpdated(list: List<DeviceItem>)

}
