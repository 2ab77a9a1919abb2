package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.Gson;

import java.util.Map;

/**
 * Device statistics from the eligibility server: which opening types are verified for the
 * device model (by name, "NFC" for tap by NFC) and the RSSI sensitivity recommended for it.
 */
public final class ThunderhoofStatistics {

    private final Map<String, Boolean> verified;
    private final String rssiSensitivity;

    public ThunderhoofStatistics(Map<String, Boolean> verified, String rssiSensitivity) {
        this.verified = verified;
        this.rssiSensitivity = rssiSensitivity;
    }

    public static ThunderhoofStatistics fromJson(String json) {
        return new Gson().fromJson(json, ThunderhoofStatistics.class);
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return verified != null && Boolean.TRUE.equals(verified.get(openingType.name()));
    }

    public boolean supportsNfc() {
        return verified != null && Boolean.TRUE.equals(verified.get("NFC"));
    }

    public RssiSensitivity rssiCompensation() {
        return rssiSensitivity == null ? RssiSensitivity.NORMAL : RssiSensitivity.valueOf(rssiSensitivity);
    }
}
