/*
 * An immutable holder of four RSSI thresholds, one for each opening situation. The constructor
 * does no range checks, so any int is kept as given.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * The RSSI thresholds that a reader advertises for its opening types.
 */
public final class RssiConfiguration {
    public final int openSameSite;
    public final int openDifferentSite;
    public final int unlockSingleTap;
    public final int unlockDoubleTap;

    public RssiConfiguration(int openSameSite, int openDifferentSite, int unlockSingleTap, int unlockDoubleTap) {
        this.openSameSite = openSameSite;
        this.openDifferentSite = openDifferentSite;
        this.unlockSingleTap = unlockSingleTap;
        this.unlockDoubleTap = unlockDoubleTap;
    }
}
