package com.assaabloy.mobilekeys.api.internal;

/**
 * Lets one reader connection at a time reach the Seos, whichever way it comes (Bluetooth or NFC).
 */
public interface ConnectionGuard {

    /**
     * Takes the connection for the owner; false while another owner holds it.
     */
    boolean acquire(Object owner);

    void release(Object owner);

    boolean isHeld(Object owner);
}
