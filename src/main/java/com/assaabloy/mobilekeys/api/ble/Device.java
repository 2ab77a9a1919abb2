package com.assaabloy.mobilekeys.api.ble;

/**
 * A Bluetooth device seen by the SDK, known by its address.
 */
public interface Device {
    String address();
}
