package com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising

/**
 * Follows the peripheral: its advertising, and the readers that connect to it as centrals.
 */
interface PeripheralListener {
    fun onAdvertisingStarted()

    fun onAdvertisingStopped()

    fun onAdvertisingFailed()

    fun onCentralConnected()

    fun onCentralDisconnected()
}
