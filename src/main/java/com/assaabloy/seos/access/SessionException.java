package com.assaabloy.seos.access;

import com.assaabloy.seos.access.util.SeosException;

/**
 * Thrown when a session with a Seos cannot be opened or its selection fails.
 */
public class SessionException extends SeosException {

    public SessionException(String message) {
        super(message);
    }
}
