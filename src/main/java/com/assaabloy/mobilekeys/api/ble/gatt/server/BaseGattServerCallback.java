package com.assaabloy.mobilekeys.api.ble.gatt.server;

import android.bluetooth.BluetoothGattServerCallback;

/**
 * The platform GATT server callback that {@link GattServerCallbacks} builds on.
 */
public abstract class BaseGattServerCallback extends BluetoothGattServerCallback {
}
