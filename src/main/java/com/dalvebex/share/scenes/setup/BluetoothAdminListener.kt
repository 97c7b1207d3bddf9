/*
 * Callbacks for the four Bluetooth adapter power states: on, off, turning on and turning off.
 */
package com.dalvebex.share.scenes.setup

interface BluetoothAdminListener {
    fun isOn()
    fun isOff()
    fun turningOn()
    fun turningOff()
}
