/*
 * Scheduled task posted when a characteristic write completes. It carries neither status nor
 * characteristic and routes only the session and gatt into GattSession.dispatch.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;

import com.assaabloy.mobilekeys.api.ble.gatt.task.GattErrorHandler;
import com.assaabloy.mobilekeys.api.ble.gatt.task.GattOperation;

final class CharacteristicWriteTask extends GattOperation {
    private GattCallback callback;

    CharacteristicWriteTask(GattCallback callback, BluetoothGatt gatt, GattErrorHandler errorHandler) {
        super(gatt, errorHandler);
        this.callback = callback;
    }

    @Override
    public final void execute(BluetoothGatt gatt) {
        // routed through the session's static dispatcher with the session and gatt as arguments
        Object[] args = new Object[2];
        // The listener goes into args[0] and is used as a GattSession for the identity hash passed
        // last.
        GattSession session = (GattSession) (args[0] = this.callback.listener);
        args[1] = gatt;
        // Uses the same constant pair as DescriptorWriteTask.
        GattSession.dispatch(args, 1663035550, -1663035550, System.identityHashCode(session));
    }
}
