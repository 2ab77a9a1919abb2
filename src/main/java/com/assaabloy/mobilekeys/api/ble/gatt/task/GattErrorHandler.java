package com.assaabloy.mobilekeys.api.ble.gatt.task;

import android.bluetooth.BluetoothGatt;

import com.assaabloy.mobilekeys.api.ble.core.connection.GattException;

/**
 * Gets the GATT errors that a {@link GattOperation} meets.
 */
public interface GattErrorHandler {
    void onConnectionError(BluetoothGatt gatt, GattException e);
}
