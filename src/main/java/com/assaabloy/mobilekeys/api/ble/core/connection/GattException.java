package com.assaabloy.mobilekeys.api.ble.core.connection;

/**
 * A GATT step failed: its GATT status, or -1 when a request could not be issued at all.
 */
public final class GattException extends Exception {
    public final int status;

    public GattException(int status) {
        super("GATT status " + status);
        this.status = status;
    }
}
