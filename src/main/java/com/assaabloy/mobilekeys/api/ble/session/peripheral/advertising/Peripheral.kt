package com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising

/**
 * The phone as a peripheral: a GATT server that advertises the lock service for readers to connect.
 */
interface Peripheral {
    fun start()

    fun stop()

    fun pause()

    fun reset()
}
