/*
 * Changes only how the peripheral advertises. It uses an advertising set in legacy mode,
 * connectable and carrying the service UUID, and it reports start success or failure from the
 * set's status. Unlike its parent, it tells the listener of a stop only when the advertiser's
 * callback says the set has stopped.
 */
package com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.modern

import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSet
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.Context
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.session.LockServiceCodes
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.PeripheralListener
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.legacy.LegacyPeripheral
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor
import java.util.UUID

/**
 * The peripheral on the advertising-set API of newer Android versions; the GATT server is the legacy
 * peripheral's.
 */
class ModernPeripheral(executor: TaskExecutor, context: Context, listener: PeripheralListener, lockServiceCodes: LockServiceCodes) :
    LegacyPeripheral(executor, context, listener, lockServiceCodes) {

    private val advertisingSetCallback = object : AdvertisingSetCallback() {
        // Any status other than ADVERTISE_SUCCESS counts as a failure.
        override fun onAdvertisingSetStarted(advertisingSet: AdvertisingSet?, txPower: Int, status: Int) =
            if (status == ADVERTISE_SUCCESS) listener.onAdvertisingStarted() else listener.onAdvertisingFailed()

        override fun onAdvertisingSetStopped(advertisingSet: AdvertisingSet?) = listener.onAdvertisingStopped()
    }

    override fun startAdvertising(serviceUuid: UUID) {
        val parameters = AdvertisingSetParameters.Builder().setLegacyMode(true).setConnectable(true).build()
        val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid(serviceUuid)).build()
        // The three nulls leave out the scan response, the periodic parameters and the periodic
        // data.
        bluetoothManager.adapter.bluetoothLeAdvertiser?.startAdvertisingSet(parameters, data, null, null, null,
            advertisingSetCallback)
    }

    /**
     * The parent's immediate onAdvertisingStopped is not called, so the stop reaches the listener
     * only through onAdvertisingSetStopped.
     */
    override fun stopAdvertising() {
        bluetoothManager.adapter.bluetoothLeAdvertiser?.stopAdvertisingSet(advertisingSetCallback)
    }
}
