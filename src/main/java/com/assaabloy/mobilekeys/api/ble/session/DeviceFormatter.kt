package com.assaabloy.mobilekeys.api.ble.session

import com.assaabloy.mobilekeys.api.ble.Device

/**
 * Describes a device for the log by its address.
 */
object DeviceFormatter {
    fun describe(device: Device?): String = device?.address().toString()
}
