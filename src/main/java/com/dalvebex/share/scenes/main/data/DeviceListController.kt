package com.dalvebex.share.scenes.main.data

import com.dalvebex.share.scenes.main.MainSceneModel
import com.dalvebex.share.utils.virtuallist.VirtualListView

/**
 * The view controller of the connected devices view
 * @param model [MainSceneModel]
 * @param listView [VirtualListView] the view that show the list of the devices
 */
class DeviceListController(
    /**
     * The model that holds the device lists
     */
    private val model: MainSceneModel,
    /**
     * The view that show the list of the devices
     */
    private val listView: VirtualListView?
) {

}
