package com.assaabloy.mobilekeys.api.ble.scan.cache;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.session.LockServiceCodes;

import java.util.Map;

/**
 * What a scanner needs to look for readers: the lock service codes with their service UUIDs, the scan
 * mode, and a filter builder or settings of the app's own, null when it gives none.
 */
public interface ScanConfig {
    Map<Integer, LockServiceCodes> lockServiceCodeUuids();

    ScanFilter.Builder scanFilterBuilder();

    ScanSettings scanSettings();

    ScanMode scanMode();
}
