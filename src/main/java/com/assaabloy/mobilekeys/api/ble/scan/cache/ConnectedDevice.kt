package com.assaabloy.mobilekeys.api.ble.scan.cache

import com.assaabloy.mobilekeys.api.ble.Device

/**
 * A device held in the scan cache.
 */
interface ConnectedDevice : Device
