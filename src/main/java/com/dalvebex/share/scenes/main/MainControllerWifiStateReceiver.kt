/*
 * Listens for wifi state broadcasts and asks the main UI to refresh when wifi becomes enabled or
 * disabled.
 */
package com.dalvebex.share.scenes.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager

/**
 * WifiStateReceiver for main controller.
 * @property mainController The main controller.
 */
class MainControllerWifiStateReceiver(val mainController: MainController) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent) {
        // A broadcast without the extra reads as unknown and is ignored.
        val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
            WifiManager.WIFI_STATE_UNKNOWN)
        // Transitional states such as enabling or disabling cause no refresh.
        when (wifiState) {
            WifiManager.WIFI_STATE_DISABLED,
            WifiManager.WIFI_STATE_ENABLED -> {
                // Skipped while the model is already refreshing, so refreshes do not pile up.
                if (!mainController.model.isRefreshing) {
                    mainController.host.runOnUiThread(MainControllerWifiRefreshRunnable(this))
                }
            }
        }
    }
}
