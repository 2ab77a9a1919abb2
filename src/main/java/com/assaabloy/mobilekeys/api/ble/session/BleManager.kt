package com.assaabloy.mobilekeys.api.ble.session

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionFactory
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionPolicy
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.PeripheralSettings
import com.assaabloy.mobilekeys.api.ble.session.registry.ReaderRegistry
import com.assaabloy.mobilekeys.api.internal.events.LooperExecutor

/**
 * What the scan service runs: the BLE session controller on the service's work thread, with the scan
 * configuration.
 */
internal class BleManager(
    private val context: Context,
    val scanConfiguration: ScanConfiguration,
    workThread: LooperExecutor,
    mobileKeys: MobileKeys
) {
    private val controller = BleSessionController(workThread, PeripheralSettings(), SessionFactory(context),
        SessionPolicy(SESSION_TIMEOUT_MILLIS), ReaderRegistry(emptyList()))

    fun start() = controller.start(context, scanConfiguration)

    /** Turning a mode on scans for readers unless the phone only advertises; turning it off pauses. */
    fun setBluetoothMode(mode: BluetoothMode, enabled: Boolean) {
        if (!enabled) {
            controller.pause()
        } else if (mode != BluetoothMode.PERIPHERAL) {
            controller.resetScan()
        }
    }

    fun stop(completion: () -> Unit) = controller.stop(completion)

    private companion object {
        const val SESSION_TIMEOUT_MILLIS = 10_000L
    }
}
