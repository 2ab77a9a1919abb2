package com.assaabloy.mobilekeys.api.ble.session

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.ble.scan.cache.ConnectedDevice
import com.assaabloy.mobilekeys.api.ble.session.scan.cache.advertising.BleAdvertisement

/**
 * A reader in the scan cache with the filter of its signal; [unwrap] gives the reader it stands for.
 */
class FilteredReader(
    private val address: String,
    private val deviceId: String?,
    private val advertisement: BleAdvertisement,
    private val filter: SignalFilterCreator.SignalFilter
) : ConnectedDevice {
    override fun address(): String = address

    fun unwrap(): Reader = ScannedReader(address, deviceId, advertisement.serviceCode)
}
