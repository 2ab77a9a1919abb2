package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import android.bluetooth.BluetoothGattCallback;

/**
 * The platform GATT callback that {@link GattCallback} builds on; its default callbacks do nothing.
 */
public abstract class GattCallbackBase extends BluetoothGattCallback {
}
