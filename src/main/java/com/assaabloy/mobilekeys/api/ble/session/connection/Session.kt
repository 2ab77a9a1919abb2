package com.assaabloy.mobilekeys.api.ble.session.connection

import com.assaabloy.mobilekeys.api.ble.session.central.scan.ScannedDevice

/**
 * A session with one reader, from connecting to its end.
 */
interface Session {
    fun connect(device: ScannedDevice)
}
