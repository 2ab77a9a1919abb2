/*
 * Reports per device which transports are verified, the recommended RSSI sensitivity, which
 * opening gestures are supported, and the verified BLE opening types.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

import java.util.Set;

/**
 * What this device is verified to support.
 */
public interface DeviceEligibility {

    boolean nfcVerified();

    boolean bleVerified();

    RssiSensitivity recommendedRssiSensitivity();

    boolean supportsTap();

    boolean supportsTwistAndGo();

    boolean supportsSeamless();

    Set<OpeningType> verifiedBleOpeningTypes();
}
