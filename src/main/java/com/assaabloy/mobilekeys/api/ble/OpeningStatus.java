package com.assaabloy.mobilekeys.api.ble;

/**
 * How an opening ended.
 */
public enum OpeningStatus {
    SUCCESS,
    TIMED_OUT,
    /** The reader ended the session with a status other than success. */
    READER_FAILURE
}
