package com.assaabloy.mobilekeys.api.ble;

/**
 * The steps of a GATT session with a reader, from connecting to closed.
 */
public enum SessionState {
    CONNECTING,
    CONNECTED,
    SERVICES_DISCOVERED,
    /** Notifications are on: the session carries messages. */
    SUBSCRIBED,
    CLOSED
}
