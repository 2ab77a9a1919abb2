package com.assaabloy.mobilekeys.api.ble.session.central.scan

import com.assaabloy.mobilekeys.api.ble.Device

/**
 * A device found by a scan, with the name it advertises if any.
 */
interface ScannedDevice : Device {
    fun getName(): String?
}
