/*
 * Scheduled task that, when run, hands a characteristic-changed notification's bytes to the
 * session reached through the GattCallback.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;

import com.assaabloy.mobilekeys.api.ble.gatt.task.GattErrorHandler;
import com.assaabloy.mobilekeys.api.ble.gatt.task.GattOperation;

final class CharacteristicChangedTask extends GattOperation {
    private byte[] value;
    private GattCallback callback;

    CharacteristicChangedTask(GattCallback callback, BluetoothGatt gatt, GattErrorHandler errorHandler, byte[] value) {
        super(gatt, errorHandler);
        this.callback = callback;
        // Holds the array obtained from the characteristic when the callback fired, not read again
        // at run time.
        this.value = value;
    }

    @Override
    public final void execute(BluetoothGatt gatt) {
        // listener is the GattSession passed to the GattCallback.
        this.callback.listener.onCharacteristicChanged(gatt, this.value);
    }
}
