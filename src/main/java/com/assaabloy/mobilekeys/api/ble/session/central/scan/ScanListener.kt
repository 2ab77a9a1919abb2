package com.assaabloy.mobilekeys.api.ble.session.central.scan

import com.assaabloy.mobilekeys.api.ble.session.connection.Session

/**
 * Decides on the readers a scan finds: whether to connect, and the session that connects.
 */
interface ScanListener {
    fun isEnhancedTapSupported(address: String): Boolean

    fun shouldConnect(device: ScannedDevice): Boolean

    /** The session to connect the device with, or null when it is not connected. */
    fun connect(device: ScannedDevice): Session?
}
