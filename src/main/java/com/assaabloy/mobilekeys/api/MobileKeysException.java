package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Thrown, or handed to a {@link MobileKeysCallback}, when a mobile keys operation fails.
 */
public class MobileKeysException extends Exception {

    private final MobileKeysApiErrorCode errorCode;
    private final StatusWord statusWord;

    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause, StatusWord statusWord) {
        super(message, cause);
        this.errorCode = errorCode;
        this.statusWord = statusWord;
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }
}
