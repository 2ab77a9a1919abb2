/*
 * A scan is controlled by start, stop and pause, and isScanning reports whether one runs.
 */
package com.assaabloy.mobilekeys.api.ble.session.central.scan

/**
 * Scans for readers.
 */
interface Scanner {
    fun startScan()

    fun stopScan()

    fun pauseScan()

    fun isScanning(): Boolean
}
