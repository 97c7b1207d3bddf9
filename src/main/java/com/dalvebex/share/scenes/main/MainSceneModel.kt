/*
 * Holds the main scene's mutable state as public fields with starting values and no logic of its
 * own: sharing and layout state, file and device lists, transfer counters, file request and
 * clipboard data maps keyed by string id, chunk progress, time samples and the chosen device.
 */
package com.dalvebex.share.scenes.main

import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.SceneModel
import com.dalvebex.share.scenes.main.data.ChunckedFileInfo
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.NSFile
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.main.holders.MainLayoutState
import com.dalvebex.share.services.data.CMDList

class MainSceneModel : SceneModel {
    var state: SharingState = SharingState.Idle()
    var layoutState: MainLayoutState = MainLayoutState.Start()
    var filesData: ArrayList<NSFile> = arrayListOf()
    var devices: ArrayList<DeviceItem> = arrayListOf()
    var foundDevices: ArrayList<String> = arrayListOf()
    var currentFilesProcessed = 0
    var currentFilesProgress = 0
    /**
     * Only outside code fills or clears these maps; the model keeps no other record of the ids.
     */
    val requestIdMap = mutableMapOf<String, CMDList.FileRequest>()
    val clipboardIdMap = mutableMapOf<String, CMDList.ClipBoardData>()
    var currentFileReceived = 0
    var chunckedFileInfo = ArrayList<ChunckedFileInfo>()
    var chunksReceived = 0
    val timeFrames = mutableListOf<Long>()
    var selectedDevice: DeviceItem? = null
    var shareActivityMessage: ActivityMessage.Files? = null
    var isRefreshing: Boolean = false
}
