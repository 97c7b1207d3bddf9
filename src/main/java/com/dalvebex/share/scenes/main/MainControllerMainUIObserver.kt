/*
 * Handles main-screen UI events by reading and changing the shared controller model and by driving
 * the host, scene and general data source. The sharing state gates actions: picking files starts
 * only from Idle, the setup scene opens only outside Sharing and Receiving, and accepting a
 * request switches to Receiving. The model's request map links the flows, because a request stored
 * on send or accept is what onRetrySendFile resends and what onCancelRetry drops. Several handlers
 * end by calling setFilesPicked when files are still picked and otherwise fall back to Idle.
 */
package com.dalvebex.share.scenes.main

import android.Manifest
import com.google.android.play.core.review.ReviewInfo
import com.google.android.gms.tasks.Task
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.ExternalActivityParams
import com.dalvebex.share.R
import com.dalvebex.share.scenes.main.data.ChunckedFileInfo
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.NSFile
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.main.holders.MainLayoutState
import com.dalvebex.share.scenes.params.SetupParams
import com.dalvebex.share.scenes.params.WebViewParams
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.MetricsLogger
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.Utility
import com.dalvebex.share.utils.WebViewUtils
import com.dalvebex.share.utils.generaldatasource.data.GeneralRequest
import com.dalvebex.share.utils.ui.data.ActivityTransitionAnimationData
import kotlin.math.ceil

class MainControllerMainUIObserver(val controller: MainController) : MainUIObserver() {

    /**
     * Does nothing outside Idle, and if checkPermissions returns false the state stays Idle and no
     * picker opens.
     */
    override fun onPickFilePressed() {
        if (controller.model.state is SharingState.Idle) {
            if (controller.host.checkPermissions(BaseActivity.RequestCode.writeAccess.ordinal, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                controller.model.state = SharingState.PickingFile()
                controller.host.launchExternalActivityForResult(
                    ExternalActivityParams.FilePicker()
                )
            }
        }
    }

    /**
     * Replies to the requesting client with a Deny that carries the request's id, leaving the
     * model untouched.
     */
    override fun onCancelFileRequest(cmdList: CMDList.FileRequest, clientIp: String) {
        controller.generalDataSource.submitRequest(
            GeneralRequest.SendRequest(
                CMDList.Deny(
                    CMDList.DENY,
                    cmdList.id
                ), isRemote = cmdList.isRemote, clientIp
            )
        )
    }

    /**
     * Asks for review info and, only on success, launches the review flow on the host cast to
     * BaseActivity.
     */
    override fun onReviewPressed() {
        val manager = controller.host.getReviewManager()
        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task: Task<ReviewInfo?> ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                reviewInfo?.run {
                    val flow = manager.launchReviewFlow(controller.host as BaseActivity, reviewInfo)
                    // Refreshes when the review flow completes, whatever its outcome; if the info
                    // request fails or yields null, nothing further happens.
                    flow.addOnCompleteListener { _ ->
                        onRefresh()
                    }
                }
            }
        }
    }

    override fun onEasterEggFound() {
        controller.host.vibrate(250L, Utility.VibrationType.OneShot)
        controller.host.playSound(R.raw.any_items_2)
    }

    /**
     * Opens the help page in the web view scene, sliding it up over the current screen, which
     * stays in place.
     */
    override fun onHelpPressed() {
        controller.host.goToScene(
            WebViewParams("https://support.example/servicedesk/customer/portal/5", null),
            true,
            animation = ActivityTransitionAnimationData(
                true,
                R.anim.slide_in_up,
                R.anim.stay
            )
        )
    }

    /**
     * Undoes a pending share: it clears the picked files, returns every device to Normal,
     * refreshes the device list, clears the selection, and only then pushes Idle to the scene.
     */
    override fun onCancelFileTypePick() {
        controller.model.filesData.clear()
        controller.model.state = SharingState.Idle()
        controller.model.devices.forEach {
            it.state = DeviceItem.State.Normal()
        }
        controller.deviceWrapperListController?.update()
        controller.model.selectedDevice = null
        controller.scene.updateState(controller.model.state)
    }

    override fun onRefresh() {
        controller.model.isRefreshing = true
        controller.scene.showRefresh(controller.model.isRefreshing)

        // A non-empty list is held in a local before stopService runs and is written back and
        // re-applied below, so picked files are offered again after the refresh. An empty list
        // gets a fresh empty local, and nothing is re-applied.
        val filesData: ArrayList<NSFile> = if (controller.model.filesData.isNotEmpty()) {
            controller.model.filesData
        } else {
            arrayListOf()
        }
        controller.stopService(true)

        // Refresh work runs 1000 ms later through MainControllerRefreshRunnable.
        controller.host.postDelay(MainControllerRefreshRunnable(this), 1000L)

        if (filesData.isNotEmpty()) {
            controller.model.filesData = filesData
            controller.setFilesPicked(controller.model.filesData, true)
        }
    }

    override fun onLootBoxPressed(url: String) {
        controller.host.goToScene(WebViewParams(url, WebViewUtils.getTitleByUrl(url)), true)
    }

    /**
     * Prepares to receive a batch. It records the request, zeroes the progress counters left from
     * any earlier transfer, shows the file layout and sets Receiving. It then builds one chunk
     * entry per file, in the order of cmdList.files, each backed by a new temporary file.
     */
    override fun onAcceptFileRequest(cmdList: CMDList.FileRequest, clientIp: String) {
        controller.model.requestIdMap[cmdList.id] = cmdList

        controller.model.chunckedFileInfo.clear()
        controller.model.currentFileReceived = 0
        controller.model.currentFilesProgress = 0

        controller.model.currentFilesProcessed = 0
        controller.model.chunksReceived = 0
        controller.model.timeFrames.clear()

        controller.deviceWrapperListController?.clear()

        controller.model.layoutState =
            MainLayoutState.File(cmdList.files, cmdList.isRemote)

        controller.scene.attachView(
            controller.model,
            this,
            controller.activeAccount,
            controller.clipboardManager
        )

        controller.model.state = SharingState.Receiving()

        cmdList.files.forEach {
            // Blocks per file round up: a 2,500,000-byte file with a 1,048,576-byte chunk size
            // gives 2.38, so 3 blocks, and a 0-byte file gives 0.
            val totalFileBlocks = ceil(it.size.toFloat() / cmdList.chunkSize).toInt()
            controller.model.chunckedFileInfo.add(
                ChunckedFileInfo(
                    createTempFile().absolutePath,
                    0, totalFileBlocks, cmdList.chunkSize
                )
            )
        }

        // Approve is sent once the receive state and chunk entries are ready for incoming data.
        controller.generalDataSource.submitRequest(
            GeneralRequest.SendRequest(
                CMDList.Approve(
                    CMDList.APPROVE,
                    cmdList.id
                ), cmdList.isRemote, clientIp
            )
        )
        // Empty files at the head of the batch get no chunk to start them.
        controller.reconstructEmptyFiles(cmdList, clientIp)
    }

    /**
     * The setup scene is blocked while a transfer runs in either direction.
     */
    override fun onAvatarPressed() {
        val state = controller.model.state
        if (state !is SharingState.Sharing && state !is SharingState.Receiving) {
            controller.host.goToScene(SetupParams(true), false, true)
        } else {
            controller.scene.showMessage(UIMessage(R.string.not_able_to_do_that))
        }
    }

    /**
     * Abandons a failed send. Devices go back to Normal and a send-fail metric is logged before
     * the selection is cleared, because both the metric and the next check read selectedDevice.
     */
    override fun onCancelRetry(id: String) {
        controller.model.devices.forEach {
            it.state = DeviceItem.State.Normal()
        }

        controller.deviceWrapperListController?.update()

        controller.metricsLogger.logAppCustomFileEvent(
            MetricsLogger.FILE_SEND_FAIL,
            controller.model.selectedDevice?.isRemote == true,
            controller.model.filesData
        )

        // A null selection counts as local here, so the TCP client is stopped.
        if (controller.model.selectedDevice?.isRemote != true) {
            controller.shareService.stopTcpClient()
        }

        controller.model.selectedDevice = null
        // Once this entry is removed, a later onRetrySendFile with the same id finds nothing and
        // shows the retry error dialog.
        controller.model.requestIdMap.remove(id)

        if (controller.model.filesData.isNotEmpty()) {
            controller.setFilesPicked(controller.model.filesData, true)
        } else {
            controller.model.state = SharingState.Idle()
        }
    }

    /**
     * Resends the stored request's files as NewData under the same id, to the currently selected
     * device.
     */
    override fun onRetrySendFile(id: String) {
        val fileRequest = controller.model.requestIdMap[id]

        if (fileRequest != null) {
            controller.generalDataSource.submitRequest(
                GeneralRequest.SendRequest(
                    CMDList.NewData(
                        CMDList.NEW_DATA,
                        id,
                        fileRequest.files,
                        controller.activeAccount.name,
                    ), isRemote = fileRequest.isRemote,
                    toIp = controller.model.selectedDevice?.hostAddress
                )
            )
        } else {
            controller.scene.showRetryErrorDialog(false, id)
        }
    }

    /**
     * Returns true on the Start layout. From the File layout it goes back to Start, restores the
     * picked files or Idle, reattaches the view with the device list listener, and returns false.
     */
    override fun onBackButtonPressed(): Boolean {
        val layoutState = controller.model.layoutState
        return when (layoutState) {
            is MainLayoutState.Start -> true

            is MainLayoutState.File -> {
                controller.model.layoutState = MainLayoutState.Start()

                if (controller.model.filesData.isNotEmpty()) {
                    controller.setFilesPicked(controller.model.filesData, false)
                } else {
                    controller.model.state = SharingState.Idle()
                }


                controller.scene.attachView(
                    controller.model,
                    this,
                    controller.activeAccount,
                    controller.clipboardManager,
                    controller.onDevicesListItemListener
                )
                false
            }
        }
    }
}
