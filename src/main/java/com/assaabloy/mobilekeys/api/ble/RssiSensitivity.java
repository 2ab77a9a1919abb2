package com.assaabloy.mobilekeys.api.ble;

/**
 * How readily a reader's signal counts as close enough.
 */
public enum RssiSensitivity {
    NORMAL,
    HIGH
}
