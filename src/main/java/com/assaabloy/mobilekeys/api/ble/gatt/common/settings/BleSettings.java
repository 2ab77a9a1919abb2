package com.assaabloy.mobilekeys.api.ble.gatt.common.settings;

/**
 * The settings a GATT server controller is run with.
 */
public interface BleSettings {
}
