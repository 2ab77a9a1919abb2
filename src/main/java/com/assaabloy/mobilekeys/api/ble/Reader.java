package com.assaabloy.mobilekeys.api.ble;

import java.io.Serializable;

/**
 * A lock reader, known by its address; it travels inside reader connection events.
 */
public interface Reader extends Device, Serializable {
    boolean isEnhancedTapSupported();

    boolean isNfcTapPreferred();
}
