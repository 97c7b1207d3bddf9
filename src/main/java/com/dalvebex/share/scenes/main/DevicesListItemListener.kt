/*
 * Callbacks for share click and share hold on a device list entry, each given the DeviceItem and
 * its list position and returning a Boolean.
 */
package com.dalvebex.share.scenes.main

import com.dalvebex.share.scenes.main.data.DeviceItem

interface DevicesListItemListener {
    fun onDeviceShareClicked(device: DeviceItem, position: Int): Boolean

    fun onDeviceShareHold(device: DeviceItem, position: Int): Boolean
}
