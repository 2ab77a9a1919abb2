package com.assaabloy.mobilekeys.api;

import android.app.Notification;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;

/**
 * Turns HCE and Bluetooth reader scanning on and off, with the configurations they run with.
 */
public interface ReaderConnectionController {

    void enableHce();

    void startForegroundScanning(Notification notification);

    void stopScanning();

    NfcParameters getNfcParameters();

    ScanConfiguration getScanConfiguration();
}
