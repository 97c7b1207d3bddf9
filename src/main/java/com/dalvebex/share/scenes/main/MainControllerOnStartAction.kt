package com.dalvebex.share.scenes.main

import android.content.IntentFilter
import android.net.wifi.WifiManager

import com.dalvebex.share.db.KeyValueStorage
import com.dalvebex.share.scenes.ActivityMessage
import com.dalvebex.share.scenes.main.data.DeviceWrapperListController
import com.dalvebex.share.scenes.main.data.SharingState
import com.dalvebex.share.scenes.main.holders.MainLayoutState

class MainControllerOnStartAction(
    val mainController: MainController,
    private val activityMessage: ActivityMessage?
) : () -> Unit {

    /**
     * Pick up from existing state or attach view.
     */
    override fun invoke() {
        // Full setup runs on a fresh Start layout with no known devices, or on the first start of
        // this controller, as in a screen recreated with saved devices. If devices are already
        // known to a running controller, the existing list is only redrawn.
        if (mainController.model.layoutState is MainLayoutState.Start &&
            SharingState.CheckIfNeedsToReset(mainController.model.state) &&
            (mainController.model.devices.isEmpty() || mainController.deviceWrapperListController == null)) {
            mainController.scene.attachView(
                mainController.model,
                mainController.mainUIObserver,
                mainController.activeAccount,
                mainController.clipboardManager,
                mainController.onDevicesListItemListener
            )
            // Must follow attachView, because deviceListView casts the holder to StartHolder and
            // fails for any other layout.
            mainController.deviceWrapperListController =
                DeviceWrapperListController(mainController.model, mainController.scene.deviceListView)
            // A restored state, such as picked files, is shown on the new view.
            mainController.scene.updateState(mainController.model.state)
            if (mainController.storage.getBool(KeyValueStorage.StringKey.WhatsNew_1_2_0, false).not()) {
                // The flag is stored before the dialog opens, so the dialog appears at most once,
                // however it is closed.
                mainController.storage.putBool(KeyValueStorage.StringKey.WhatsNew_1_2_0, true)
                mainController.scene.showWhatsNewDialog()
            }
            val wifiIntentFilter = IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION)
            // The Wi-Fi receiver and network callback are registered only in the first-setup
            // branch.
            mainController.host.registerBroadcastReceiver(mainController.wifiStateReceiver, wifiIntentFilter)
            mainController.host.registerNetworkCallback(mainController.networkCallbackListener)
        } else if (mainController.model.devices.isNotEmpty()) {
            mainController.host.runOnUiThread(MainControllerOnStartRefreshRunnable(this))
        }
        // Runs after either branch. FileOpened becomes FilePicked when files exist, otherwise
        // Idle.
        if (mainController.model.state is SharingState.FileOpened) {
            if (mainController.model.filesData.isNotEmpty()) {
                mainController.setFilesPicked(mainController.model.filesData, false)
            } else {
                mainController.model.state = SharingState.Idle()
            }
        }
        // PickingFile with no incoming activityMessage falls back to Idle.
        if (mainController.model.state is SharingState.PickingFile && activityMessage == null) {
            mainController.model.state = SharingState.Idle()
        }
    }
}
