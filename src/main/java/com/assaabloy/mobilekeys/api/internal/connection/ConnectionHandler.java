package com.assaabloy.mobilekeys.api.internal.connection;

import com.key.format.ProtectedPayload;

/**
 * A class specifying methods required for managing connection with remote device
 */
public interface ConnectionHandler {

    /**
     * Check if underlying transport is connected
     *
     * @return true if used transport is connected, otherwise false
     */
    boolean isConnected();

    /**
     * Disconnect underlying transport
     */
    void disconnect();

    /**
     * Process incoming message
     *
     * @param payload the received payload
     */
    void onMessage(ProtectedPayload payload);
}
