package com.assaabloy.mobilekeys.api.internal;

/**
 * How the reader reaches the Seos in a {@link SeosSession}.
 */
public enum ConnectionMode {
    HCE
}
