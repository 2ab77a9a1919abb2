/*
 * Creates and unwraps the reader objects kept by the scan cache it extends. Each device first seen
 * in an advertisement becomes a FilteredReader with a signal filter built for its address. When
 * the cache hands a device out, the stored FilteredReader is unwrapped into the plain Reader that
 * callers see.
 */
package com.assaabloy.mobilekeys.api.ble.session

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.scan.cache.ConnectedDevice
import com.assaabloy.mobilekeys.api.ble.scan.cache.DeviceScanCache
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanConfig
import com.assaabloy.mobilekeys.api.ble.session.scan.cache.advertising.BleAdvertisement
import com.assaabloy.mobilekeys.api.ble.session.scan.cache.device.BleScanHelper
import com.assaabloy.mobilekeys.api.ble.session.scan.cache.device.DeviceListener
import com.assaabloy.mobilekeys.api.internal.events.Scheduler

class ReaderFactory(
    scanConfig: ScanConfig,
    scheduler: Scheduler,
    deviceListener: DeviceListener,
    scanHelper: BleScanHelper,
    private val filterCreator: SignalFilterCreator
) : DeviceScanCache(scanConfig, scheduler, deviceListener, scanHelper) {

    override fun wrapDevice(device: ConnectedDevice): Reader {
        // The cast assumes every device in this cache came from createDevice; any other
        // ConnectedDevice type throws ClassCastException.
        return (device as FilteredReader).unwrap()
    }

    override fun createDevice(address: String, advertisement: BleAdvertisement): FilteredReader =
        FilteredReader(
            address,
            advertisement.deviceId,
            advertisement,
            filterCreator.createFilter(address)
        )
}
