package com.assaabloy.mobilekeys.api.session;

/**
 * A session with the secure element that knows whether it is still open.
 */
public interface SessionBase {

    boolean isSessionOpen();

    void close();
}
