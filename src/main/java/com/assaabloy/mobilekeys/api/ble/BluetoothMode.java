package com.assaabloy.mobilekeys.api.ble;

/**
 * Which Bluetooth roles the SDK plays: scanning for readers, advertising to them, or both.
 */
public enum BluetoothMode {
    CENTRAL,
    PERIPHERAL,
    DUAL
}
