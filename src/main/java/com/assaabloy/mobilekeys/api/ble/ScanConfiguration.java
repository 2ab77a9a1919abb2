package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import com.assaabloy.mobilekeys.api.ble.scan.cache.ScanConfig;
import com.assaabloy.mobilekeys.api.ble.session.LockServiceCodes;

import java.util.Collections;
import java.util.Map;

/**
 * How the SDK looks for readers: the opening triggers, the lock service code, RSSI sensitivity, scan
 * mode and Bluetooth mode.
 */
public final class ScanConfiguration implements ScanConfig {

    /** Whether BLE is attempted when no predicate decides. */
    public static final boolean DEFAULT_ATTEMPT_BLE = true;

    /** Decides whether a reader is opened over BLE with an opening type. */
    public interface AttemptBlePredicate {
        boolean attemptBle(Reader reader, OpeningType openingType);
    }

    private final OpeningTrigger[] openingTriggers;
    private final int lockServiceCode;
    private final RssiSensitivity rssiSensitivity;
    private final ScanMode scanMode;
    private final BluetoothMode bluetoothMode;

    private ScanConfiguration(Builder builder) {
        this.openingTriggers = builder.openingTriggers;
        this.lockServiceCode = builder.lockServiceCode;
        this.rssiSensitivity = builder.rssiSensitivity;
        this.scanMode = builder.scanMode;
        this.bluetoothMode = builder.bluetoothMode;
    }

    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    @Override
    public ScanMode scanMode() {
        return scanMode;
    }

    @Override
    public Map<Integer, LockServiceCodes> lockServiceCodeUuids() {
        return Collections.singletonMap(lockServiceCode, new LockServiceCodes(Collections.singletonList(lockServiceCode)));
    }

    /** BLE is attempted when one of the opening triggers fires for the reader; null without triggers. */
    public AttemptBlePredicate attemptBlePredicate() {
        if (openingTriggers.length == 0) {
            return null;
        }
        return (reader, openingType) -> {
            for (OpeningTrigger trigger : openingTriggers) {
                if (trigger.fire(reader, openingType) != null) {
                    return true;
                }
            }
            return false;
        };
    }

    /** The builder takes no filter builder of the app's own. */
    @Override
    public ScanFilter.Builder scanFilterBuilder() {
        return null;
    }

    /** The builder takes no scan settings of the app's own. */
    @Override
    public ScanSettings scanSettings() {
        return null;
    }

    public static final class Builder {
        private final OpeningTrigger[] openingTriggers;
        private final int lockServiceCode;
        private RssiSensitivity rssiSensitivity = RssiSensitivity.NORMAL;
        private ScanMode scanMode = ScanMode.OPTIMIZE_POWER_CONSUMPTION;
        private BluetoothMode bluetoothMode = BluetoothMode.CENTRAL;

        public Builder(OpeningTrigger[] openingTriggers, int lockServiceCode) {
            this.openingTriggers = openingTriggers;
            this.lockServiceCode = lockServiceCode;
        }

        public Builder setRssiSensitivity(RssiSensitivity rssiSensitivity) {
            this.rssiSensitivity = rssiSensitivity;
            return this;
        }

        public Builder setScanMode(ScanMode scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        /** A mode with the peripheral role is taken only where the adapter can advertise; else central. */
        public Builder setBluetoothModeIfSupported(BluetoothMode bluetoothMode) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            boolean canAdvertise = adapter != null && adapter.isMultipleAdvertisementSupported();
            this.bluetoothMode = bluetoothMode == BluetoothMode.CENTRAL || canAdvertise ? bluetoothMode : BluetoothMode.CENTRAL;
            return this;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(this);
        }
    }
}
