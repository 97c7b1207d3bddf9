/*
 * Receives connectivity callbacks from the platform. A newly available network triggers a UI
 * refresh on the UI thread unless a refresh is already running, and the other callbacks only log.
 */
package com.dalvebex.share.scenes.main

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.dalvebex.share.services.ShareService

class MainControllerNetworkCallbackListener(val controller: MainController) :
    ConnectivityManager.NetworkCallback() {

    // network is available for use
    override fun onAvailable(network: Network) {
        // onRefresh sets isRefreshing, so a network appearing during a refresh does not start a
        // second one.
        if (!controller.model.isRefreshing) {
            controller.host.runOnUiThread(MainControllerNetworkCallbackListenerOnAvailable(this))
        }
        // Logged on every call, including when the refresh is skipped.
        Log.e(ShareService.SERVICE_TAG, "The default network is now: $network")
    }

    // lost network connection
    override fun onLost(network: Network) {
        // Only logs, and nothing in the model changes here.
        Log.e(
            ShareService.SERVICE_TAG,
            "The application no longer has a default network. The last default network was $network"
        )
    }

    // when the network's capabilities have changed.
    // For example, a network might have obtained or lost a particular capability
    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        Log.e(ShareService.SERVICE_TAG, "The default network changed capabilities: $networkCapabilities")
    }

    override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        Log.e(ShareService.SERVICE_TAG, "The default network changed link properties: $linkProperties")
    }
}
