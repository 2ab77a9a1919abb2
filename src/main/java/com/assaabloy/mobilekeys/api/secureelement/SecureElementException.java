package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Thrown when the secure element answers a command with an error or no data.
 */
public class SecureElementException extends RuntimeException {

    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
    }
}
