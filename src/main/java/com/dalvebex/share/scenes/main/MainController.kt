/*
 * Runs the main sharing screen. It takes messages from the host activity (shared files, copied
 * text, unlock events) and turns picked files into model state, and it starts and stops the share
 * service's discovery, socket and TCP parts. Results from the general data source come in through
 * one listener, installed in onStart, and go to handlers for remote-file fetches, send requests
 * and file reconstruction. The model is shared mutable state: files, devices, the selected device,
 * request ids, chunk info and progress counters are read by many handlers and reset in
 * stopService, after a send and after a receive.
 */
package com.dalvebex.share.scenes.main

import android.Manifest.permission
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import com.github.kittinunf.result.Result
import com.dalvebex.share.BaseActivity
import com.dalvebex.share.ExternalActivityParams
import com.dalvebex.share.IHostActivity
import com.dalvebex.share.R
import com.dalvebex.share.db.FileTypes
import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.db.models.ActiveAccount
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.SceneController
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.DeviceWrapperListController
import com.dalvebex.share.scenes.main.data.NSFile
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.main.holders.MainLayoutState
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.Constants
import com.dalvebex.share.utils.IntentUtils
import com.dalvebex.share.utils.MetricsLogger
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.Utility
import com.dalvebex.share.utils.exceptions.NSException
import com.dalvebex.share.utils.file.FileUtils
import com.dalvebex.share.utils.generaldatasource.data.GeneralDataSource
import com.dalvebex.share.utils.generaldatasource.data.GeneralRequest
import com.dalvebex.share.utils.generaldatasource.data.GeneralResult
import com.dalvebex.share.utils.ui.ProfileAvatar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Holds every collaborator the screen uses; the listener and receiver objects below are built with
 * this controller so they can reach its internal members and model.
 */
class MainController(
    internal val model: MainSceneModel,
    internal val scene: MainScene,
    internal val host: IHostActivity,
    internal val storage: KeyValueStorage,
    internal val activeAccount: ActiveAccount,
    internal val shareService: ShareService,
    internal val metricsLogger: MetricsLogger,
    internal val generalDataSource: GeneralDataSource,
    internal val clipboardManager: ClipboardManager
) : SceneController(host) {

    /**
     * Sends each GeneralResult to its handler by subtype; results of other kinds are ignored. It
     * only takes effect once onStart assigns it to generalDataSource.listener.
     */
    private val generalDataSourceListener: ((GeneralResult) -> Unit) = {

        when (it) {
            is GeneralResult.GetRemoteFile -> onGetRemoteFile(it)
            is GeneralResult.SendRequest -> onSendRequest(it)
            is GeneralResult.ReconstructFile -> onFileReconstructed(it)
        }
    }

    /**
     * Null, so this scene supplies no menu resource; the menu callbacks near the end are empty to
     * match.
     */
    override val menuResourceId: Int? = null
    /**
     * Nullable and mutable, so every use below goes through a safe call; calls made before it is
     * assigned do nothing.
     */
    internal var deviceWrapperListController: DeviceWrapperListController? = null


    /**
     * The receiver and network callback are created once per controller, so onStop can unregister
     * the same instances that were registered.
     */
    internal val wifiStateReceiver: BroadcastReceiver = MainControllerWifiStateReceiver(this)
    internal val networkCallbackListener = MainControllerNetworkCallbackListener(this)

    /**
     * Each listener object is given this controller and calls back into it.
     */
    internal val onDevicesListItemListener: DevicesListItemListener = MainControllerDevicesListItemListener(this)
    private val eventListener = MainControllerEventListener(this)
    internal val mainUIObserver = MainControllerMainUIObserver(this)


    override fun onStart(activityMessage: ActivityMessage?): Boolean {
        generalDataSource.listener = generalDataSourceListener
        // Result.of catches any exception from the start action or checkForLoot and drops it, so
        // the message below is still handled even if startup fails.
        Result.of<Unit, Exception> {
            MainControllerOnStartAction(this, activityMessage).invoke()
            checkForLoot()
        }
        // Intent extras win: when the host has any, they are turned into a new message and the
        // activityMessage passed in is not handled. The Boolean result says whether a message was
        // consumed.
        return host.getIntentExtras()?.let {
            val newMessage = IntentUtils.handleIntentExtras(it)
            handleActivityMessage(newMessage)
        } ?: handleActivityMessage(activityMessage)
    }


    override fun onResume(activityMessage: ActivityMessage?): Boolean {

        // On return from an external viewer, FileOpened becomes FilePicked again when files
        // remain, otherwise Idle. The scene is not redrawn here (false).
        if (model.state is SharingState.FileOpened) {
            if (model.filesData.isNotEmpty()) {
                setFilesPicked(model.filesData, false)
            } else {
                model.state = SharingState.Idle()
            }
        }

        // The lobby message is shown only while the device list is empty; otherwise the list is
        // refreshed.
        host.runOnUiThread {
            if (model.devices.isEmpty()) {
                scene.showLobbyMessage(true)
            } else {
                scene.showLobbyMessage(false)
                deviceWrapperListController?.update()
            }
        }

        // A picker's result arrives after onStart, so its message is handled here.
        return activityMessage != null && handleActivityMessage(activityMessage)
    }

    override fun onPause() {

    }


    /**
     * Returns true when the message was consumed. Only null or unhandled message types fall
     * through to checkFor100K and return false.
     */
    private fun handleActivityMessage(activityMessage: ActivityMessage?): Boolean {
        when (activityMessage) {

            is ActivityMessage.AddText -> {
                // Text messages go straight to the system clipboard under the label "copied data".
                val clip = ClipData.newPlainText("copied data", activityMessage.text)
                clipboardManager.setPrimaryClip(clip)
                return true

            }
            is ActivityMessage.Files -> {
                // A share message is stashed first, so that if the write permission is not yet
                // granted, requestPermissionResult can replay it after the user answers.
                if (activityMessage.isShare)
                    model.shareActivityMessage = activityMessage
                // When checkPermissions returns true, the stash is cleared and the files are
                // handled now. Otherwise nothing more happens here, and the message still returns
                // true.
                if (host.checkPermissions(
                        BaseActivity.RequestCode.writeAccess.ordinal,
                        permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    model.shareActivityMessage = null
                    if (activityMessage.filesMetadata.isNotEmpty()) {
                        // The cap is FILE_LIMIT (10 GiB) per file, plus at most MAX_FILES_ALLOWED
                        // files per share. Entries sized -1 pass the size test and are fetched
                        // later.
                        if (activityMessage.filesMetadata.any { it.second > Constants.General.FILE_LIMIT } || activityMessage.filesMetadata.size > Constants.General.MAX_FILES_ALLOWED) {
                            model.state = SharingState.Idle()
                            scene.updateState(model.state)
                            host.playSound(R.raw.file_to_big)
                            // The quantity error takes priority over the size error. The size
                            // error picks a singular or plural string by file count and formats
                            // FILE_LIMIT as readable bytes. For example, two files where one is
                            // too large give error_files_size.
                            scene.showFileSizeErrorDialog(
                                if (activityMessage.filesMetadata.size > Constants.General.MAX_FILES_ALLOWED)
                                    UIMessage(
                                        R.string.error_file_quantity,
                                        Constants.General.MAX_FILES_ALLOWED
                                    )
                                else
                                    UIMessage(
                                        if (activityMessage.filesMetadata.size == 1) R.string.error_file_size else R.string.error_files_size,
                                        Utility.humanReadableByteCount(Constants.General.FILE_LIMIT, false)
                                    )
                            )
                        } else {
                            // Paths already in model.filesData are skipped. Remote entries are
                            // fetched asynchronously, and onGetRemoteFile calls setFilesPicked
                            // when they arrive.
                            addNewFiles(activityMessage.filesMetadata)
                            if (!activityMessage.filesMetadata.any { it.second == -1L }) //if doesn't have remote files we can continue
                                setFilesPicked(model.filesData, true)
                        }
                    }
                }
                return true
            }
            is ActivityMessage.ShowUIMessage -> {
                scene.showMessage(activityMessage.message)
                return true
            }
            is ActivityMessage.UnlockAvatar -> {
                // Each avatar key unlocks only once: the flag is checked, then set before the
                // dialog, so a repeated message shows only the settings message.
                when (activityMessage.keyValueString) {
                    KeyValueStorage.StringKey.HasUnlockedTina4 -> {
                        if (!storage.getBool(
                                KeyValueStorage.StringKey.HasUnlockedTina4,
                                false
                            )
                        ) {
                            storage.putBool(KeyValueStorage.StringKey.HasUnlockedTina4, true)
                            host.showUnlockAvatarDialog(
                                ProfileAvatar.TINA_4,
                                UIMessage(R.string.tina_dialog)
                            )
                        }
                    }
                    KeyValueStorage.StringKey.HasUnlockedBBYoda -> {
                        if (!storage.getBool(
                                KeyValueStorage.StringKey.HasUnlockedBBYoda,
                                false
                            )
                        ) {
                            storage.putBool(KeyValueStorage.StringKey.HasUnlockedBBYoda, true)
                            host.showUnlockAvatarDialog(
                                ProfileAvatar.BB_YODA,
                                UIMessage(R.string.bbyoda_dialog)
                            )
                        }
                    }
                    else -> {}
                }
                // Shown for every UnlockAvatar message, including keys that were already unlocked
                // and keys this when does not list.
                scene.showMessage(UIMessage(R.string.settings_updated))
                return true
            }
            else -> {}
        }
        // Reached only for null or unhandled message types.
        checkFor100K()
        return false
    }

    /**
     * The loot icon appears while HasShownSurvey is false. Its survey address carries the default
     * locale's language code as a query parameter.
     */
    private fun checkForLoot() {
        if (!storage.getBool(KeyValueStorage.StringKey.HasShownSurvey, false)) {
            scene.showLootIcon("https://survey.app.example/survey?lang=" + Locale.getDefault().language)
        }
    }

    /**
     * A one-time reward: the flag is set before the dialog, so later calls do nothing.
     */
    private fun checkFor100K() {
        if (!storage.getBool(KeyValueStorage.StringKey.HasUnlocked100K, false)) {
            storage.putBool(KeyValueStorage.StringKey.HasUnlocked100K, true)
            host.showUnlockAvatarDialog(
                ProfileAvatar.CEREAL,
                UIMessage(R.string.k100_dialog)
            )
            host.playSound(R.raw.unlock)
        }
    }

    /**
     * A single file takes its type from its path. Any other count, including an empty list, gives
     * MULTIPLE with the matching names. Passing false lets onResume and stopService change the
     * model without redrawing the scene.
     */
    internal fun setFilesPicked(files: List<NSFile>, updateScene: Boolean) {
        val type = if (files.size == 1) {
            FileUtils.getAttachmentTypeFromPath(files.first().filepath)
        } else {
            FileTypes.MULTIPLE
        }

        val names = files.map {
            FileUtils.getName(it.filepath)
        }
        model.state = SharingState.FilePicked(type, names)
        if (updateScene) {
            scene.updateState(model.state)
        }
    }

    /**
     * Drops entries whose path is already in model.filesData, then splits the rest by size. For
     * example, with filesData holding a and metadata [(a,5),(b,7),(c,-1)], newFiles is [b] and
     * remoteFiles is [c].
     */
    private fun addNewFiles(filesMetadata: List<Pair<String, Long>>) {

        val newFiles = filesMetadata.filter {
            model.filesData.none { nsfile -> nsfile.filepath == it.first }
        }.filter { it.second != -1L }.map { NSFile(it.first, it.second) }


        val remoteFiles = filesMetadata.filter {
            model.filesData.none { nsfile -> nsfile.filepath == it.first }
        }.filter { it.second == -1L }

        if (remoteFiles.isNotEmpty()) {
            // If getContentResolver returns null, the remote entries are neither requested nor
            // added, and no preparing dialog appears.
            host.getContentResolver()?.let { cr ->

                scene.showPreparingFileDialog(remoteFiles.size)

                generalDataSource.submitRequest(
                    GeneralRequest.GetRemoteFile(remoteFiles.map { it.first }, cr)
                )
            }
        }

        // Local files join the model at once. Remote ones are added only in onGetRemoteFile on
        // success.
        model.filesData.addAll(newFiles)
    }

    /**
     * The state is set to FileOpened before the viewer launches, so onResume can turn it back into
     * FilePicked or Idle when the user returns.
     */
    private fun openFile(filepath: String) {
        val type = FileUtils.getMimeType(filepath)
        val params = ExternalActivityParams.FilePresent(filepath, type)
        try {
            model.state = SharingState.FileOpened()
            host.launchExternalActivityForResult(params)
        } catch (e: ActivityNotFoundException) {
            scene.showMessage(UIMessage(R.string.error_no_app_for_file))
        }
    }

    /**
     * Starts the periodic timeout sweep, then attaches the event listener before registering, so
     * service events reach this controller. The multicast lock is taken before discoverServices,
     * since Android Wi-Fi drops multicast packets without one.
     */
    internal fun startService() {
        handleDeviceTimeouts()
        shareService.eventListener = eventListener
        shareService.registerService(activeAccount)
        shareService.startSocketIOConnection(activeAccount)
        host.acquireMulticastLock()
        shareService.discoverServices()
        shareService.startTCPServer()

    }

    private fun handleDeviceTimeouts() {
        // Removes devices whose lastSeen is at least BROADCAST_TIMEOUT ms old. With a timeout of
        // T, a device last seen exactly T ms ago is removed. The method then posts itself again
        // after T, so the sweep repeats.
        val timeoutDevices = model.devices.filter { System.currentTimeMillis() - it.lastSeen >= ShareService.BROADCAST_TIMEOUT }
        deviceWrapperListController?.remove(timeoutDevices.map { it.id })
        host.postDelay(Runnable { handleDeviceTimeouts() }, ShareService.BROADCAST_TIMEOUT)
    }


    /**
     * Tears down every service part and clears the device list. keepFileData true with files
     * present keeps them and sets FilePicked without redrawing; otherwise the state goes Idle and
     * the files are cleared. selectedDevice is always cleared.
     */
    internal fun stopService(keepFileData: Boolean = false) {
        host.stopMessagesAndCallbacks()
        shareService.stopService(ShareService.StopCommand.BOTH)
        deviceWrapperListController?.clear()
        shareService.stopTcpServer()
        shareService.stopTcpClient()
        shareService.stopSocketIOConnection()
        if (keepFileData && model.filesData.isNotEmpty()) {
            setFilesPicked(model.filesData, false)
        } else {
            model.state = SharingState.Idle()
            model.filesData.clear()
        }
        model.selectedDevice = null
    }

    override fun onStop() {
        // Teardown runs only when the state check asks for a reset and the File layout is not
        // showing, so an open transfer view survives going to the background.
        if (SharingState.CheckIfNeedsToReset(model.state) && model.layoutState !is MainLayoutState.File) {
            // Exceptions from unregistering are caught and dropped, so stopService still runs.
            Result.of<Unit, Exception> {
                host.unregisterBroadcastReceiver(wifiStateReceiver)
                host.unregisterNetworkCallback(networkCallbackListener)
            }
            stopService()
        }
    }

    /**
     * Back handling is delegated; the observer's Boolean says whether the press was consumed.
     */
    override fun onBackPressed(): Boolean {
        return mainUIObserver.onBackButtonPressed()
    }


    override fun requestPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {

            BaseActivity.RequestCode.writeAccess.ordinal -> {

                // A missing permission entry means the result is ignored.
                val index = permissions.indexOf(permission.WRITE_EXTERNAL_STORAGE)
                if (index < 0) return
                // On denial, a stashed share and the picked files are discarded. The rationale is
                // shown either way.
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    model.shareActivityMessage?.let {
                        model.shareActivityMessage = null
                        model.filesData.clear()
                    }
                    scene.showMessage(UIMessage(R.string.permission_filepicker_rationale))
                } else {
                    // On grant, a stashed share is replayed through handleActivityMessage, which
                    // now passes the check and clears the stash. Without one, the file picker
                    // opens, unless PickingFile shows one is already open.
                    model.shareActivityMessage?.let {
                        handleActivityMessage(it)
                    } ?: run {
                        if (model.state !is SharingState.PickingFile) {
                            model.state = SharingState.PickingFile()
                            host.launchExternalActivityForResult(ExternalActivityParams.FilePicker())
                        }
                    }

                }

            }
        }
    }

    /**
     * Empty; no menu resource is declared above.
     */
    override fun onOptionsItemSelected(itemId: Int) {

    }

    /**
     * Empty for the same reason.
     */
    override fun onMenuChanged(menu: IHostActivity.IActivityMenu) {

    }

    /**
     * Handles the async fetch of remote files submitted by addNewFiles.
     */
    private fun onGetRemoteFile(it: GeneralResult.GetRemoteFile) {
        when (it) {
            is GeneralResult.GetRemoteFile.Success -> {
                scene.dismissPreparingFileDialog()
                model.filesData.addAll(it.remoteFiles.map { NSFile(it.first, it.second) })
                setFilesPicked(model.filesData, true)
            }
            is GeneralResult.GetRemoteFile.Progress -> {
                // Each file gets an equal share of 100. Finished files count in full and the
                // current file's percent is scaled to its share. For example, with 4 files,
                // currentFile 1 and progress 50: 25 + 12.5 = 37.5, truncated to 37.
                val percentsForEachProcess: Double = 100.0 / it.totalFiles
                val totalPrev: Double = it.currentFile * percentsForEachProcess
                val totalTransformed: Float = ((it.progress * percentsForEachProcess) / 100).toFloat()
                val totalProgress = (totalPrev + totalTransformed).toInt()
                // Posted to the host handler; if there is no handler, the update is dropped. The
                // dialog shows the one-based file number.
                host.getHandler()?.post {
                    scene.setProgressRemoteFileDialog(it.currentFile + 1, totalProgress)
                }
            }
            is GeneralResult.GetRemoteFile.Failure -> {
                scene.dismissPreparingFileDialog()
                model.state = SharingState.Idle()
                scene.updateState(model.state)
                // A file-too-big failure gets the size dialog and its sound; any other failure
                // gets the error sound and a plain message.
                if (it.exception is NSException.FileTooBigException) {
                    host.playSound(R.raw.file_to_big)
                    scene.showFileSizeErrorDialog(it.message)
                } else {
                    host.playSound(R.raw.error)
                    scene.showMessage(it.message)
                }

            }
        }

    }


    private fun onSendRequest(response: GeneralResult.SendRequest) {
        when (response) {
            is GeneralResult.SendRequest.Success -> {
                when (response.cmd) {
                    // A DENY success drops its request id, and a NEW_DATA success resets the
                    // running progress.
                    CMDList.DENY -> {
                        model.requestIdMap.remove(response.id)
                    }
                    CMDList.NEW_DATA -> {
                        model.currentFilesProgress = 0
                    }
                }
            }
            is GeneralResult.SendRequest.Progress -> {
                // Progress belongs to the selected device's row. If that device is no longer
                // listed, the event is ignored.
                val index = model.devices.indexOfFirst {
                    it.id == model.selectedDevice?.id
                }
                if (index < 0) return
                // The first progress event clears the row's loading state, and only that row is
                // redrawn.
                if (model.devices[index].state.isLoading) {
                    model.devices[index].state.isLoading = false
                    deviceWrapperListController?.notifyItemChanged(index)
                }

                // The same equal-share math over model.filesData. For example, with 3 files,
                // currentFile 2 and progress 40: 66.67 + 13.33 = 80.
                val percentsForEachProcess: Double =
                    100.0 / model.filesData.size.toFloat()
                val totalPrev: Double = response.currentFile * percentsForEachProcess
                val totalTransformed: Float = ((response.progress * percentsForEachProcess) / 100).toFloat()
                model.currentFilesProgress =
                    (totalPrev + totalTransformed).toInt()
                // The bar is updated only when the row's shown value is non-negative, lower than
                // the new value, and the new value is at most 100, so it only moves forward.
                if (scene.getCurrentProgressForDevice(index) > -1 && scene.getCurrentProgressForDevice(
                        index
                    ) < model.currentFilesProgress && model.currentFilesProgress <= 100
                ) {
                    model.devices[index].progress = model.currentFilesProgress
                    scene.setProgressForDevice(index, model.currentFilesProgress, null)
                }

                // The status line shows the one-based current file out of the total count.
                scene.updateState(
                    SharingState.FileStatusUpdate(
                        UIMessage(
                            R.string.transferring,
                            response.currentFile + 1,
                            model.filesData.size
                        )
                    )
                )
            }
            is GeneralResult.SendRequest.Failure -> {
                when (response.cmd) {
                    // Failures for FILE_REQUEST and NEW_DATA reset progress and offer a retry. A
                    // DENY failure only drops its request id.
                    CMDList.FILE_REQUEST, CMDList.NEW_DATA -> {
                        model.currentFilesProgress = 0
                        host.playSound(R.raw.error)
                        scene.showRetryErrorDialog(false, response.id)
                    }
                    CMDList.DENY -> {
                        model.requestIdMap.remove(response.id)
                    }

                }
            }
        }

    }

    /**
     * The metric uses the selected device's isRemote, or false when none is selected, while the
     * acknowledgement is routed by the command's own isRemote and clientId.
     */
    internal fun sendClipboardReceivedEvent(cmdList: CMDList.ClipBoardData, clientId: String) {
        metricsLogger.logAppCustomFileEvent(MetricsLogger.CLIPBOARD_RECEIVED, model.selectedDevice?.isRemote ?: false)
        // This acknowledges with DATA_RECEIVED and the request id, sent back to the requesting client.
        generalDataSource.submitRequest(
            GeneralRequest.SendRequest(CMDList.DataReceived(
                CMDList.DATA_RECEIVED,
                cmdList.id
            ), cmdList.isRemote, clientId)
        )
    }

    /**
     * Logs the received file list, then acknowledges the file request to the sending client with
     * the same DATA_RECEIVED command.
     */
    private fun sendDataReceivedEvent(cmdList: CMDList.FileRequest, clientId: String) {
        metricsLogger.logAppCustomFileEvent(
            MetricsLogger.FILE_RECEIVED,
            model.selectedDevice?.isRemote ?: false,
            cmdList.files
        )
        generalDataSource.submitRequest(
            GeneralRequest.SendRequest(CMDList.DataReceived(
                CMDList.DATA_RECEIVED,
                cmdList.id
            ), cmdList.isRemote, clientId)

        )
    }

    /**
     * An empty file gets no chunk, so from the current file on each empty one is written at once
     * and the next chunk goes to the next file that has data.
     */
    internal fun reconstructEmptyFiles(request: CMDList.FileRequest, clientId: String) {
        // Stops at the first file that has chunks or at the end of the list. For example, with
        // totalChunks [0,0,3] and currentFileReceived 0, two empty writes are submitted and
        // currentFileReceived ends at 2.
        while (model.currentFileReceived < model.chunckedFileInfo.size &&
            model.chunckedFileInfo[model.currentFileReceived].totalChunks == 0) {
            generalDataSource.submitRequest(
                GeneralRequest.ReconstructFile(
                    request.id,
                    ByteArray(0),
                    clientId,
                    model.chunckedFileInfo[model.currentFileReceived].path,
                    FileUtils.getName(request.files[model.currentFileReceived].filepath),
                    100,
                    true,
                    true
                )
            )
            model.currentFileReceived += 1
        }
    }

    private fun onFileReconstructed(response: GeneralResult.ReconstructFile) {
        when (response) {
            is GeneralResult.ReconstructFile.Success -> {
                // Successes are taken in file order: the nth success stores its path in the nth
                // chunk info entry.
                model.chunckedFileInfo[model.currentFilesProcessed].apply {
                    path = response.filePath
                }
                model.currentFilesProcessed++
                val cmdList = model.requestIdMap[response.id]
                // When the count reaches the request's file count, the counter resets, the sender
                // is acknowledged and the receive finishes. For an unknown id the counter keeps
                // growing and nothing finishes.
                if (cmdList != null && model.currentFilesProcessed == cmdList.files.size) {
                    model.currentFilesProcessed = 0
                    sendDataReceivedEvent(cmdList, response.clientId)
                    handleFilesReceivedSuccessfully(
                        response.id,
                        model.chunckedFileInfo.map { it.path })
                }
            }
            is GeneralResult.ReconstructFile.Progress -> {
                // Progress for an unknown request id is ignored.
                val cmdList = model.requestIdMap[response.id] ?: return
                // A single file shows the raw percent. Several files use the equal-share math. For
                // example, with 4 files, 2 processed and progress 60: 50 + 15 = 65, rounded.
                if (cmdList.files.size == 1) {
                    host.runOnUiThread {
                        scene.setProgress(response.progress, null)
                    }
                } else {
                    val percentsForEachProcess: Double =
                        100.0 / cmdList.files.size.toFloat()
                    val totalPrev: Double = model.currentFilesProcessed * percentsForEachProcess
                    val totalTransformed: Float = ((response.progress * percentsForEachProcess) / 100).toFloat()
                    val totalProgress = totalPrev + totalTransformed
                    host.runOnUiThread {
                        scene.setProgress(totalProgress.roundToInt(), null)
                    }
                }

            }
            is GeneralResult.ReconstructFile.Failure -> {
                scene.showMessage(response.message)
            }
        }
    }


    /**
     * Resets the receive-side counters and maps so the next transfer starts clean, and has the
     * host media scanner index the new paths. User feedback follows only while the File layout is
     * showing.
     */
    private fun handleFilesReceivedSuccessfully(id: String, filePaths: List<String>) {

        model.apply {
            chunckedFileInfo.clear()
            currentFileReceived = 0
            currentFilesProgress = 0
            chunksReceived = 0
            timeFrames.clear()
            requestIdMap.remove(id)
        }

        host.refreshMediaScanner(filePaths)


        if (model.layoutState is MainLayoutState.File) {
            if (filePaths.size == 1) {
                scene.showMessage(UIMessage(R.string.file_saved_in_downloads))
            } else {
                scene.showMessage(
                    UIMessage(
                        R.string.files_saved_in_downloads,
                        filePaths.size
                    )
                )
            }
            host.vibrate(250, Utility.VibrationType.Twice)
            host.playSound(R.raw.enviar_2)
            // After the confetti, the screen goes back, and a single received file is opened in an
            // external app.
            scene.playConfettiAnimation {
                onBackPressed()
                if (filePaths.size == 1)
                    openFile(filePaths.first())
            }

            // The stored count plus this batch is compared with the reward threshold; for example,
            // a stored 8 and 3 files give 11. In the unlock branch the new count is not saved.
            val receivedFilesAmount = storage.getInt(KeyValueStorage.StringKey.ReceivedFilesCount, 0) + filePaths.size
            if (receivedFilesAmount >= Constants.EasterEggs.RECEIVED_FILES_COUNT_FOR_REWARD &&
                !storage.getBool(KeyValueStorage.StringKey.HasUnlockedTina3, false)
            ) {
                storage.putBool(KeyValueStorage.StringKey.HasUnlockedTina3, true)
                host.showUnlockAvatarDialog(
                    ProfileAvatar.TINA_3,
                    UIMessage(R.string.tina_dialog)
                )
                host.playSound(R.raw.unlock)
            } else {
                storage.putInt(
                    KeyValueStorage.StringKey.ReceivedFilesCount,
                    receivedFilesAmount
                )
            }


        }

    }

    internal fun handleFileSentSuccessfully(id: String) {
        val index = model.devices.indexOfFirst {
            it.id == model.selectedDevice?.id
        }
        // The row update runs only if the selected device is still listed. Metrics, counters and
        // cleanup below run regardless.
        if (index >= 0) {
            model.currentFilesProgress = 0
            model.devices[index].progress = 0
            scene.updateState(
                SharingState.FileStatusUpdate(
                    UIMessage(R.string.file_transfer_done)
                )
            )

            // Remote devices get the green tick animation, local ones the purple tick.
            val assetFileName =
                if (model.devices[index].isRemote) "anim_greentick.json" else "anim_purpletick.json"

            // After the animation, every device returns to the Normal state and the scene shows
            // model.state again.
            scene.playTransferCompleteAnimationForDevice(index, assetFileName) {
                model.devices.forEach {
                    it.apply {
                        state = DeviceItem.State.Normal()
                    }
                }
                deviceWrapperListController?.update()
                scene.updateState(model.state)
            }
        }

        metricsLogger.logAppCustomFileEvent(
            MetricsLogger.FILE_SENT,
            model.selectedDevice?.isRemote ?: false,
            model.filesData
        )

        // The count is checked before it is incremented, so with a threshold of N the unlock comes
        // on the (N+1)th send. After the unlock, the else branch keeps counting.
        val tinaFilesAmount = storage.getInt(KeyValueStorage.StringKey.TinaFilesCount, 0)
        if (tinaFilesAmount >= Constants.EasterEggs.SENT_FILES_COUNT_FOR_REWARD && !storage.getBool(KeyValueStorage.StringKey.HasUnlockedTina2, false)) {
            storage.putBool(KeyValueStorage.StringKey.HasUnlockedTina2, true)
            host.showUnlockAvatarDialog(
                ProfileAvatar.TINA_2,
                UIMessage(R.string.tina_dialog)
            )
            host.playSound(R.raw.unlock)
        } else {
            storage.putInt(KeyValueStorage.StringKey.TinaFilesCount, tinaFilesAmount + 1)
        }

        val sentFilesAmount = storage.getInt(KeyValueStorage.StringKey.SentFilesCount, 0)
        // Once the count reaches the rating condition, it resets to 0 and an in-app review is
        // requested. The review flow launches only if that request task succeeds, and
        // launchReviewFlow needs the host as an Activity.
        if (sentFilesAmount >= Constants.General.RATING_MIN_CONDITION) {
            storage.putInt(KeyValueStorage.StringKey.SentFilesCount, 0)
            val manager = host.getReviewManager()
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { reviewTask ->
                if (reviewTask.isSuccessful) {
                    val reviewInfo = reviewTask.result
                    manager.launchReviewFlow(host as BaseActivity, reviewInfo)
                }
            }
        } else {
            storage.putInt(KeyValueStorage.StringKey.SentFilesCount, sentFilesAmount + 1)
        }

        // Clears the selection, closes the outgoing TCP client, drops the request id and returns
        // the UI to its pre-pick state.
        model.selectedDevice = null

        shareService.stopTcpClient()
        model.requestIdMap.remove(id)
        mainUIObserver.onCancelFileTypePick()

    }

    /**
     * Mirrors the file-sent path for clipboard sends: it does not reset progress or touch
     * counters, refreshes the list after the tick animation, and clears the id from
     * clipboardIdMap.
     */
    internal fun handleClipboardSentSuccessfully(id: String) {
        val index = model.devices.indexOfFirst {
            it.id == model.selectedDevice?.id
        }
        if (index >= 0) {

            val assetFileName =
                if (model.devices[index].isRemote) "anim_greentick.json" else "anim_purpletick.json"

            scene.playTransferCompleteAnimationForDevice(index, assetFileName) {
                deviceWrapperListController?.update()
            }
        }

        metricsLogger.logAppCustomFileEvent(MetricsLogger.CLIPBOARD_SENT, model.selectedDevice?.isRemote ?: false)
        model.selectedDevice = null

        shareService.stopTcpClient()
        model.clipboardIdMap.remove(id)
        mainUIObserver.onCancelFileTypePick()

    }

}
