package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Thrown when the secure element does not give what a read of it needs.
 */
public class SecureElementException extends RuntimeException {

    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
