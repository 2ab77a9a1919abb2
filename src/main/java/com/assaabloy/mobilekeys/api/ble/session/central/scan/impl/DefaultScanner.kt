/*
 * Puts the Scanner contract on top of an LeScanner. This object is handed to the LE scanner as its
 * state owner and gets scan events through onScanEvent. Stopping and pausing both stop the LE
 * scanner and clear the flag. Each event becomes a nameless device, which is connected only when
 * the listener accepts it.
 */
package com.assaabloy.mobilekeys.api.ble.session.central.scan.impl

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.impl.hardware.scanner.InternalScannerState
import com.assaabloy.mobilekeys.api.ble.scan.LeScanner
import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanEvent
import com.assaabloy.mobilekeys.api.ble.session.LockServiceCodes
import com.assaabloy.mobilekeys.api.ble.session.central.scan.ScanListener
import com.assaabloy.mobilekeys.api.ble.session.central.scan.ScannedDevice
import com.assaabloy.mobilekeys.api.ble.session.central.scan.Scanner
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor

/**
 * Scans for the readers of the scan configuration with the LE scanner, and connects each reader that
 * the listener takes through the session the listener gives.
 */
class DefaultScanner(
    context: Context,
    executor: TaskExecutor,
    lockServiceCodes: LockServiceCodes,
    config: ScanConfiguration,
    private val listener: ScanListener
) : Scanner, InternalScannerState {

    /**
     * Here only stopScan writes this, but the interface lets the holder of this state write it
     * too.
     */
    override var scanning = false

    private val leScanner = LeScanner(context, executor, this, config)

    /**
     * Does not set scanning itself.
     */
    override fun startScan() = leScanner.onEnable()

    override fun stopScan() {
        leScanner.onStop()
        scanning = false
    }

    /**
     * Pausing is the same as a full stop.
     */
    override fun pauseScan() = stopScan()

    override fun isScanning(): Boolean = scanning

    override fun onScanEvent(event: ScanEvent) {
        val device = FoundDevice(event.address)
        // shouldConnect is asked only after the address passes the enhanced-tap check.
        if (listener.isEnhancedTapSupported(device.address()) && listener.shouldConnect(device)) {
            // A null session means the device is left unconnected.
            listener.connect(device)?.connect(device)
        }
    }

    /**
     * Built from the address alone, so it never has a name.
     */
    private class FoundDevice(private val address: String) : ScannedDevice {
        override fun address(): String = address

        override fun getName(): String? = null
    }
}
