package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * The way a reader connection came.
 */
public enum EventCategory {
    NFC
}
