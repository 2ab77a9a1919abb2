/*
 * Session operations used by a server side: address and device lookups, an allow check, start and
 * stop, and state reporting for one device or overall.
 */
package com.assaabloy.mobilekeys.api.ble.gatt.server;

import com.assaabloy.mobilekeys.api.ble.SessionState;
import com.assaabloy.mobilekeys.api.ble.core.connection.ConnectionInfo;
import com.assaabloy.mobilekeys.api.ble.core.scan.device.DeviceHandle;

public interface SessionCallback {
	boolean containsAddress(String address);

	ConnectionInfo getConnection(DeviceHandle device);

	boolean isAllowed(DeviceHandle device);

	void notifyState(SessionState state);

	void start();

	void stop();

	void updateState(DeviceHandle device, SessionState state);
}
