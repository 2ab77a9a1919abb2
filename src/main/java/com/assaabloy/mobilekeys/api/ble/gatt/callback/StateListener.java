/*
 * Receives state changes at device, session and overall level, and through shouldAccept decides
 * per connected device whether to accept it.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.callback;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.scan.cache.ConnectedDevice;

public interface StateListener {
	void onDeviceStateChanged(ConnectedDevice device, SessionState state);

	void onSessionStateChanged(ConnectedDevice device, SessionState state);

	void onStateChanged(SessionState state);

	boolean shouldAccept(ConnectedDevice device, int i);
}
