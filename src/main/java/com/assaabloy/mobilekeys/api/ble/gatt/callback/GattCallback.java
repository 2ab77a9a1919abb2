/*
 * Receives Android Bluetooth GATT callbacks and defers each one. Every override first calls super,
 * then wraps the event in a GattOperation subclass and posts it to the Scheduler. The listener's
 * handling therefore runs wherever the scheduler runs tasks, not on the callback's own thread. The
 * same GattSession is both the target of each task and its GattErrorHandler, so a GattException
 * from a task is reported back to that session.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.assaabloy.mobilekeys.api.internal.events.Scheduler;

import java.lang.ref.WeakReference;

public final class GattCallback extends GattCallbackBase {
    final GattSession listener;
    /**
     * A weak reference does not keep the scheduler reachable, and get() returns null once the
     * scheduler has been collected.
     */
    private final WeakReference<Scheduler> schedulerRef;

    public GattCallback(Scheduler scheduler, GattSession listener) {
        this.schedulerRef = new WeakReference<>(scheduler);
        this.listener = listener;
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        schedulerRef.get().post(new ConnectionStateChangeTask(this, gatt, this.listener, status, newState));
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        schedulerRef.get().post(new ServicesDiscoveredTask(this, gatt, this.listener, status));
    }

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        // The characteristic and write status are not passed to the task.
        schedulerRef.get().post(new CharacteristicWriteTask(this, gatt, this.listener));
    }

    @Override
    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        schedulerRef.get().post(new MtuChangedTask(this, gatt, this.listener, mtu, status));
    }

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // The characteristic's value is read at callback time, before posting, so the task carries
        // that array.
        schedulerRef.get().post(new CharacteristicChangedTask(this, gatt, this.listener, characteristic.getValue()));
    }

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // The descriptor and write status are not passed to the task.
        schedulerRef.get().post(new DescriptorWriteTask(this, gatt, this.listener));
    }
}
