/*
 * Scheduled task that forwards the service-discovery status to the session reached through the
 * GattCallback.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;

import com.assaabloy.mobilekeys.api.ble.gatt.task.GattErrorHandler;
import com.assaabloy.mobilekeys.api.ble.gatt.task.GattOperation;

final class ServicesDiscoveredTask extends GattOperation {
        private GattCallback callback;
        private int status;

    ServicesDiscoveredTask(GattCallback callback, BluetoothGatt gatt, GattErrorHandler errorHandler, int status) {
        super(gatt, errorHandler);
        this.callback = callback;
        this.status = status;
    }

    @Override
    public final void execute(BluetoothGatt gatt) {
        // The status captured when the callback fired is passed through unchanged.
        this.callback.listener.onServicesDiscovered(gatt, this.status);
    }
}
