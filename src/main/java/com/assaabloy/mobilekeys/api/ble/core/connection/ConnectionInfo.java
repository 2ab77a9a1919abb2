package com.assaabloy.mobilekeys.api.ble.core.connection;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * One central connected to the GATT server: its session state, MTU and the last data it wrote.
 */
public final class ConnectionInfo {
    public SessionState state = SessionState.CONNECTING;
    public int mtu = 23;
    public byte[] received;
}
