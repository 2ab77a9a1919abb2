package com.assaabloy.mobilekeys.api;

/**
 * Kind of a reader connection event.
 */
public enum ReaderConnectionEventType {
    OPENED,
    CLOSED,
    INFO
}
