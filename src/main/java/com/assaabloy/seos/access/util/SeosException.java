package com.assaabloy.seos.access.util;

/**
 * A failure reported by the Seos or met while talking to it.
 */
public class SeosException extends RuntimeException {

    public SeosException(String message) {
        super(message);
    }
}
