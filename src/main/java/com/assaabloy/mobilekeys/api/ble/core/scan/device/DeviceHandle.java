/*
 * Wraps a platform BluetoothDevice and exposes its address. The device must be non-null, because
 * address() reads it directly.
 */
package com.assaabloy.mobilekeys.api.ble.core.scan.device;

import android.bluetooth.BluetoothDevice;

/**
 * A remote device, known by its address.
 */
public final class DeviceHandle {
    public final BluetoothDevice device;

    public DeviceHandle(BluetoothDevice device) {
        this.device = device;
    }

    public String address() {
        return device.getAddress();
    }
}
