/*
 * Turns callbacks from the share service into changes on the controller's model, device list and
 * scene, always doing that work on the UI thread through the host. Device events add, update or
 * remove list entries and toggle the lobby message when the list is empty. Server events cover
 * incoming file requests, file chunks and clipboard data. Client events cover the peer's approve,
 * deny and received replies to this device's requests. Chunk handling relies on state in the
 * model: requestIdMap, chunckedFileInfo, currentFileReceived and chunksReceived.
 */
package com.dalvebex.share.scenes.main

import android.content.ClipData
import android.util.Log

import com.dalvebex.share.R
import com.dalvebex.share.scenes.main.data.DeviceItem
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.services.ShareEventListener
import com.dalvebex.share.services.ShareService
import com.dalvebex.share.services.data.CMDList
import com.dalvebex.share.utils.UIMessage
import com.dalvebex.share.utils.Utility
import com.dalvebex.share.utils.file.FileUtils
import com.dalvebex.share.utils.generaldatasource.data.GeneralRequest

class MainControllerEventListener(
	private val controller: MainController
) : ShareEventListener {
	override fun onDeviceLost(deviceId: String) {
		controller.host.runOnUiThread {
			// Only local entries match. A remote entry with the same id stays in the list.
			val index = controller.model.devices.indexOfFirst {
				deviceId == it.id && !it.isRemote
			}
			if (index >= 0) {
				controller.deviceWrapperListController?.remove(index)
				// The lobby message returns only when this removal left the list empty.
				if (controller.model.devices.isEmpty()) {
					controller.scene.showLobbyMessage(true)
				}
			}
		}
	}

	override fun onNewDeviceFound(device: DeviceItem) {
		// A discovery carrying this account's own uuid is this device itself, so it is logged and
		// dropped before any UI work.
		if (device.id == controller.activeAccount.uuid) {
			Log.d(ShareService.SERVICE_TAG, "Same IP.")
			return
		}

		controller.host.runOnUiThread {
			controller.deviceWrapperListController?.addOrUpdate(device)
			if (controller.model.devices.isNotEmpty()) {
				controller.scene.showLobbyMessage(false)
			}
		}
	}

	override fun socketIORequestedDevices(list: List<DeviceItem>) {
		controller.host.runOnUiThread {
			// Unlike the single-device callbacks, both list updates set the lobby message either
			// way, because a whole list replacement can empty or fill the model.
			controller.deviceWrapperListController?.updateRequestedDevices(list)
			if (controller.model.devices.isNotEmpty()) {
				controller.scene.showLobbyMessage(false)
			} else {
				controller.scene.showLobbyMessage(true)
			}
		}
	}

	override fun socketIODevicesUpdated(list: List<DeviceItem>) {
		controller.host.runOnUiThread {
			controller.deviceWrapperListController?.updateRemoteDevices(list)
			if (controller.model.devices.isNotEmpty()) {
				controller.scene.showLobbyMessage(false)
			} else {
				controller.scene.showLobbyMessage(true)
			}
		}
	}

	override fun onErrorForUser(message: UIMessage?) {
		// A null message is dropped with no snack shown.
		message?.let {
			controller.host.runOnUiThread { controller.scene.showSnackMessage(message) }
		}
	}

	override fun newServerEvent(clientId: String, cmdList: CMDList) {
		controller.host.runOnUiThread {
			if (cmdList is CMDList.FileRequest) {
				controller.host.vibrate(250, Utility.VibrationType.OneShot)
				controller.host.playSound(R.raw.recibir_2)
				// A chunk size of -1 is read as a version mismatch: the user sees a snack and the
				// connection to that client is closed.
				if (cmdList.chunkSize == -1) {
					controller.scene.showSnackMessage(
						UIMessage(R.string.version_miss_match)
					)
					controller.shareService.shutDownClientConnection(clientId)
				} else {
					//file request
					if (controller.model.state !is SharingState.Receiving) {
						controller.scene.showFileRequestDialog(cmdList, clientId)
					} else {
						controller.shareService.shutDownClientConnection(clientId)
					}
				}
			} else if (cmdList is CMDList.NewData) {
				//file chunk
				val request = controller.model.requestIdMap[cmdList.id]
				// Chunks for an unknown request id, or chunks that arrive before the per-file
				// chunk info exists, are ignored.
				if (request != null && controller.model.chunckedFileInfo.isNotEmpty()) {
					//Increment the chunk received
					val currentFileInfo = controller.model.chunckedFileInfo[controller.model.currentFileReceived]
					controller.model.chunckedFileInfo[controller.model.currentFileReceived].currentChunk = currentFileInfo.currentChunk + 1
					// chunksReceived counts chunks across all files, while currentChunk counts
					// only within the current file.
					controller.model.chunksReceived += 1

					// The last three computed arguments are integer progress, a first-chunk flag
					// and a last-chunk flag. For example, 3 received of 8 total chunks gives 300 /
					// 8 = 37. The first-chunk flag is currentChunk == 1, and the last-chunk flag
					// is currentChunk == totalChunks.
					controller.generalDataSource.submitRequest(
						GeneralRequest.ReconstructFile(
							cmdList.id,
							cmdList.data,
							clientId,
							controller.model.chunckedFileInfo[controller.model.currentFileReceived].path,
							FileUtils.getName(request.files[controller.model.currentFileReceived].filepath),
							(controller.model.chunksReceived * 100) / controller.model.chunckedFileInfo.map { chunk -> chunk.totalChunks }.sum(),
							controller.model.chunckedFileInfo[controller.model.currentFileReceived].currentChunk == 1,
							controller.model.chunckedFileInfo[controller.model.currentFileReceived].currentChunk == controller.model.chunckedFileInfo[controller.model.currentFileReceived].totalChunks
						)
					)
					// The estimate uses the model's timeFrames with the received and total chunk
					// counts over all files.
					val remainingTime = Utility.calculateRemainingTime(
						controller.model.timeFrames,
						controller.model.chunksReceived,
						controller.model.chunckedFileInfo.map { chunk -> chunk.totalChunks }.sum()
					)
					controller.scene.setTimeLeft(
						Utility.prettyPrintRemainingTime(remainingTime)
					)

					// After a file's last chunk the index moves on past any empty files, so the
					// next chunk is written to the next file, and the count shows the files
					// completed.
					if (controller.model.chunckedFileInfo[controller.model.currentFileReceived].currentChunk == controller.model.chunckedFileInfo[controller.model.currentFileReceived].totalChunks) {
						controller.model.currentFileReceived += 1
						controller.reconstructEmptyFiles(request, clientId)
						controller.scene.updateState(
							SharingState.FileStatusUpdate(
								UIMessage(
									R.string.receiving_files_count,
									controller.model.currentFileReceived,
									request.files.size
								)
							)
						)
					}
				}
			} else if (cmdList is CMDList.ClipBoardData) {
				// Null clipboard data is ignored before any vibration or sound.
				if (cmdList.data == null) return@runOnUiThread
				controller.host.vibrate(250, Utility.VibrationType.Twice)
				controller.host.playSound(R.raw.enviar_2)
				//Send clipboard to View
				val text = String(cmdList.data, Charsets.UTF_8)
				val copiedData = ClipData.newPlainText("copied data", text)
				// This replaces the system clipboard's primary clip. The sender is then told it
				// arrived.
				controller.clipboardManager.setPrimaryClip(copiedData)
				controller.scene.showSnackMessage(
					UIMessage(R.string.pasted_to_clipboard, cmdList.senderName)
				)
				controller.sendClipboardReceivedEvent(cmdList, clientId)
			}
		}
	}

	override fun newClientEvent(cmdList: CMDList) {
		controller.host.runOnUiThread {
			if (cmdList is CMDList.Approve) {
				//send file request
				controller.host.keepScreenOn(true)
				// The status starts at file 1 of filesData.size before the send is submitted.
				controller.scene.updateState(
					SharingState.FileStatusUpdate(
						UIMessage(
							R.string.transferring,
							1,
							controller.model.filesData.size
						)
					)
				)
				val request = controller.model.requestIdMap[cmdList.id]
				// An approval whose id has no stored request cannot be sent, so a retry dialog is
				// shown instead.
				if (request != null) {
					// The data is sent to the selected device's host address, using the remote
					// flag carried by the approval.
					controller.generalDataSource.submitRequest(
						GeneralRequest.SendRequest(
							CMDList.NewData(
								cmd = CMDList.NEW_DATA,
								id = cmdList.id,
								files = request.files,
								senderName = controller.activeAccount.name
							),
							cmdList.isRemote,
							controller.model.selectedDevice?.hostAddress
						)
					)
				} else {
					controller.scene.showRetryErrorDialog(false, cmdList.id)
				}
			} else if (cmdList is CMDList.Deny) {
				// On a denial every device returns to the Normal state. The screen goes back to
				// the picked-files state if files remain, otherwise to Idle.
				controller.model.devices.forEach { device ->
					device.state = DeviceItem.State.Normal()
				}
				controller.deviceWrapperListController?.update()
				if (controller.model.filesData.isNotEmpty()) {
					controller.setFilesPicked(controller.model.filesData, updateScene = true)
				} else {
					controller.model.state = SharingState.Idle()
				}
				controller.shareService.stopTcpClient()
				// The TCP client is stopped and the request id forgotten, so later events for this
				// id find no request.
				controller.model.requestIdMap.remove(cmdList.id)
				controller.scene.showMessage(UIMessage(R.string.file_request_denied))
			} else if (cmdList is CMDList.DataReceived) {
				// A received acknowledgement is ignored unless this device is currently sharing.
				if (controller.model.state !is SharingState.Sharing) return@runOnUiThread
				controller.host.vibrate(250, Utility.VibrationType.Twice)
				controller.host.playSound(R.raw.enviar_2)
				controller.host.keepScreenOn(false)
				// The id is looked up as a file request first, and only otherwise as a clipboard
				// send.
				if (controller.model.requestIdMap[cmdList.id] != null) {
					controller.handleFileSentSuccessfully(cmdList.id)
				} else if (controller.model.clipboardIdMap[cmdList.id] != null) {
					controller.handleClipboardSentSuccessfully(cmdList.id)
				}
			}
		}
	}
}
