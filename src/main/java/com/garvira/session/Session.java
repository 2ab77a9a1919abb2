package com.garvira.session;

/**
 * What the card simulator answers to a command APDU.
 */
public interface Session {

    /**
     * The response APDU: the data that the applet sent, then the status word.
     */
    byte[] getBytes();
}
