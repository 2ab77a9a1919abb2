/*
 * Runs the phone's side of a Bluetooth LE reader connection. canStart opens a GATT server, starts
 * the shared PeripheralSession and adds the lock service, and the status the callbacks then report
 * either starts advertising or reports a failure to the listener. canStop undoes this, and both a
 * timeout and a reset restart. Advertising lives only in startAdvertising and stopAdvertising, so
 * a subclass can change how it advertises and keep the server.
 */
package com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.legacy

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.gatt.server.GattServerController
import com.assaabloy.mobilekeys.api.ble.gatt.server.GattServerCallbacks
import com.assaabloy.mobilekeys.api.ble.gatt.server.session.PeripheralSession
import com.assaabloy.mobilekeys.api.ble.session.LockServiceCodes
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.Peripheral
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.PeripheralListener
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.PeripheralSettings
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor
import java.util.UUID

/**
 * The peripheral on the legacy advertising API: once started it opens a GATT server with the lock
 * service, whose one characteristic takes the reader's writes and notifies it, and advertises the
 * service.
 */
open class LegacyPeripheral private constructor(
    executor: TaskExecutor,
    context: Context,
    protected val listener: PeripheralListener,
    private val lockServiceCodes: LockServiceCodes,
    private val session: PeripheralSession
) : GattServerController(executor, context, session, PeripheralSettings()), Peripheral {

    /**
     * The session built here goes both to the base controller and to this class, so the GATT
     * callbacks and start and stop act on one session that reports to the same listener.
     */
    constructor(executor: TaskExecutor, context: Context, listener: PeripheralListener, lockServiceCodes: LockServiceCodes) :
        this(executor, context, listener, lockServiceCodes, PeripheralSession(listener))

    private var server: BluetoothGattServer? = null

    /**
     * One instance serves the whole lifetime, because the advertiser matches a stop to the
     * callback its start was given.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) = listener.onAdvertisingStarted()

        override fun onStartFailure(errorCode: Int) = listener.onAdvertisingFailed()
    }

    override fun canStart(): Boolean {
        // The callbacks are made before the server exists because openGattServer needs them, and
        // the server is handed to them as soon as it opens.
        val callbacks = GattServerCallbacks(scheduler, session) { status, _ ->
            if (status == BluetoothGatt.GATT_SUCCESS) startAdvertising(serviceUuid) else listener.onAdvertisingFailed()
        }
        // A null server, for example while Bluetooth is off, fails the start before the session
        // starts or any service is added.
        val opened = bluetoothManager.openGattServer(context, callbacks) ?: return false
        callbacks.setServer(opened)
        server = opened
        session.start()
        // The characteristic uses the service's UUID as well; the reader writes to it and is
        // notified on it.
        val channel = BluetoothGattCharacteristic(serviceUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        // Readers write this descriptor to turn notifications on.
        channel.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIGURATION,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(channel)
        // Advertising does not start here; it waits for the status that the callbacks report.
        return opened.addService(service)
    }

    /**
     * Works whether or not canStart ran, since a null server is skipped, and reports success
     * either way.
     */
    override fun canStop(): Boolean {
        stopAdvertising()
        session.stop()
        server?.close()
        server = null
        return true
    }

    override fun onTimeout() = restart()

    /**
     * Pausing only stops advertising; the server and the session stay up.
     */
    override fun pause() = stopAdvertising()

    override fun reset() = restart()

    private val serviceUuid: UUID
        get() = lockServiceCodes.serviceUuid

    /**
     * Builds a connectable advertisement that carries only the service UUID; with no LE advertiser
     * available nothing starts and the listener hears nothing.
     */
    protected open fun startAdvertising(serviceUuid: UUID) {
        val settings = AdvertiseSettings.Builder().setConnectable(true).build()
        val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid(serviceUuid)).build()
        bluetoothManager.adapter.bluetoothLeAdvertiser?.startAdvertising(settings, data, advertiseCallback)
    }

    /**
     * The listener hears of the stop at once, without waiting for the advertiser, even if nothing
     * was advertising.
     */
    protected open fun stopAdvertising() {
        bluetoothManager.adapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)
        listener.onAdvertisingStopped()
    }

    private companion object {
        /** The standard client characteristic configuration descriptor. */
        val CLIENT_CONFIGURATION: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
