/*
 * Exposes the model's devices list as a VirtualList that reads it on each call and always reports
 * its end as reached.
 */
package com.dalvebex.share.scenes.main.data

import com.dalvebex.share.scenes.main.MainSceneModel
import com.dalvebex.share.utils.virtuallist.VirtualList

class VirtualDeviceList(val model: MainSceneModel): VirtualList<DeviceItem> {

    override val hasReachedEnd: Boolean
        get() = true

    override fun get(index: Int): DeviceItem = model.devices[index]

    override fun getSize(): Int = model.devices.size

}
