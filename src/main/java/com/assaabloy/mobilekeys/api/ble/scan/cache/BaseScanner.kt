package com.assaabloy.mobilekeys.api.ble.scan.cache

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.impl.hardware.scanner.InternalScannerState
import com.assaabloy.mobilekeys.api.internal.events.Scheduler

/**
 * Base of a hardware scanner that runs on a scheduler for the owner that holds its state.
 */
abstract class BaseScanner(
    private val context: Context,
    protected val executor: Scheduler,
    private val state: InternalScannerState,
    protected val scanConfig: ScanConfig
) {
    protected val bluetoothAdapter: BluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    abstract fun canStartScan(): Boolean

    abstract fun startScan(): Boolean

    abstract fun stopScan(): Boolean

    abstract fun reset()

    abstract fun onEnable()

    abstract fun release()

    abstract fun onStop()

    abstract fun onPause()

    abstract fun onResume()

    /** Scanning needs Bluetooth on. */
    protected fun isScanModeAvailable(): Boolean = bluetoothAdapter.isEnabled

    /** Whether a scan runs already. */
    protected fun isScanning(): Boolean = state.scanning

    /** Stops the running scan and starts it again, with the mode the scanner now picks. */
    protected fun refreshScan() {
        stopScan()
        state.scanning = false
        if (canStartScan()) {
            state.scanning = startScan()
        }
    }

    protected fun notifyScanEvent(event: ScanEvent) {
        event.receiver = state
    }
}
