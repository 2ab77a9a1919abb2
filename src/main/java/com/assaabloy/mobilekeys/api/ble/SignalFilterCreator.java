package com.assaabloy.mobilekeys.api.ble;

/**
 * Makes the signal filter that smooths one reader's RSSI readings.
 */
public interface SignalFilterCreator {

    /** The filter of one reader's signal. */
    interface SignalFilter {
    }

    SignalFilter createFilter(String address);
}
