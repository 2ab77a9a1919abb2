/*
 * Scheduled task that reports a negotiated MTU to the session reached through the GattCallback.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;

import com.assaabloy.mobilekeys.api.ble.gatt.task.GattErrorHandler;
import com.assaabloy.mobilekeys.api.ble.gatt.task.GattOperation;

final class MtuChangedTask extends GattOperation {
        private GattCallback callback;
        private int mtu;
        private int status;

    MtuChangedTask(GattCallback callback, BluetoothGatt gatt, GattErrorHandler errorHandler, int mtu, int status) {
        super(gatt, errorHandler);
        this.callback = callback;
        this.mtu = mtu;
        this.status = status;
    }

    @Override
    public final void execute(BluetoothGatt gatt) {
        // Only gatt and mtu reach the listener.
        this.callback.listener.onMtuChanged(gatt, this.mtu);
    }
}
