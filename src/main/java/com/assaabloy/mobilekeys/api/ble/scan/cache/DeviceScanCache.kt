package com.assaabloy.mobilekeys.api.ble.scan.cache

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.session.scan.cache.advertising.BleAdvertisement
import com.assaabloy.mobilekeys.api.ble.session.scan.cache.device.BleScanHelper
import com.assaabloy.mobilekeys.api.ble.session.scan.cache.device.DeviceListener
import com.assaabloy.mobilekeys.api.internal.events.Scheduler

/**
 * Base of a cache of scanned devices: a subclass makes a device from its advertisement and gives the
 * reader that a cached device stands for.
 */
abstract class DeviceScanCache(
    scanConfig: ScanConfig,
    scheduler: Scheduler,
    deviceListener: DeviceListener,
    scanHelper: BleScanHelper
) {
    abstract fun wrapDevice(device: ConnectedDevice): Reader

    abstract fun createDevice(address: String, advertisement: BleAdvertisement): ConnectedDevice
}
