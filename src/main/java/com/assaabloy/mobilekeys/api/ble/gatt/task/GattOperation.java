/*
 * Base for GATT tasks run through Runnable. run calls execute with the gatt stored at construction
 * and sends any GattException, together with that gatt, to the error handler.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.task;

import android.bluetooth.BluetoothGatt;

import com.assaabloy.mobilekeys.api.ble.core.connection.GattException;

public abstract class GattOperation implements Runnable {
    private final BluetoothGatt gatt;
    private final GattErrorHandler errorHandler;


    public abstract void execute(BluetoothGatt gatt) throws GattException;

    public GattOperation(BluetoothGatt gatt, GattErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        try {
            execute(gatt);
        } catch (GattException e) {
            // Only GattException is caught; unchecked exceptions from execute propagate out of
            // run.
            errorHandler.onConnectionError(gatt, e);
        }
    }

}
