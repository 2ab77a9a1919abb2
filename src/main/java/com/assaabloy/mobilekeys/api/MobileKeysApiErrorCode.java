package com.assaabloy.mobilekeys.api;

/**
 * Error codes carried by a {@link MobileKeysException}.
 */
public enum MobileKeysApiErrorCode {
    INTERNAL_ERROR
}
