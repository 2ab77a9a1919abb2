package com.assaabloy.mobilekeys.api.ble;

/**
 * How hard the scanner works: saving power or finding readers fast.
 */
public enum ScanMode {
    OPTIMIZE_POWER_CONSUMPTION,
    OPTIMIZE_PERFORMANCE
}
