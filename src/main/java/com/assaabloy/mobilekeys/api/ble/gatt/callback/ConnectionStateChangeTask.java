/*
 * Scheduled task that forwards a connection state change, with its status and new state, to the
 * session reached through the GattCallback.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import android.bluetooth.BluetoothGatt;

import com.assaabloy.mobilekeys.api.ble.gatt.task.GattErrorHandler;
import com.assaabloy.mobilekeys.api.ble.gatt.task.GattOperation;

final class ConnectionStateChangeTask extends GattOperation {

	private GattCallback callback;
	private int newState;
	private int status;


	ConnectionStateChangeTask(GattCallback callback, BluetoothGatt gatt, GattErrorHandler errorHandler, int status, int newState) {
		super(gatt, errorHandler);
		this.callback = callback;
		this.status = status;
		this.newState = newState;
	}

	@Override
	public final void execute(BluetoothGatt gatt) {
		// status and newState are passed in the same order the Bluetooth callback supplied them.
		this.callback.listener.onConnectionStateChange(gatt, this.status, this.newState);

	}
}
