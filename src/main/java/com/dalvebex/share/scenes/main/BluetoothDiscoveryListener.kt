/*
 * Callback that receives a BluetoothDevice reported during discovery, one device per call.
 */
package com.dalvebex.share.scenes.main

import android.bluetooth.BluetoothDevice

interface BluetoothDiscoveryListener {
    fun discoveredDevice(device: BluetoothDevice)
}
