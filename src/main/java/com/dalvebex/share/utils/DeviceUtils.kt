package com.dalvebex.share.utils

import android.bluetooth.BluetoothAdapter
import android.os.Build

class DeviceUtils {

    enum class DeviceType { NONE, PC, Mobile }

    companion object {

        val deviceName: String
            get() {
                val myDevice = BluetoothAdapter.getDefaultAdapter()
                // Falls back to manufacturer and model when there is no adapter or it reports no
                // name.
                return myDevice?.name ?: "${Build.MANUFACTURER} ${Build.MODEL}"
            }

        /**
         * Numeric value 1 maps to PC and 2 to Mobile. Any other value yields NONE.
         */
        fun getDeviceType(deviceTypeValue: Int): DeviceType {
            return when (deviceTypeValue) {
                // DeviceType.PC
                1 -> DeviceType.PC
                // DeviceType.Mobile
                2 -> DeviceType.Mobile
                else -> DeviceType.NONE
            }
        }

        /**
         * This device always reports itself as Mobile.
         */
        val deviceType: DeviceType
            get() = DeviceType.Mobile
    }
}
