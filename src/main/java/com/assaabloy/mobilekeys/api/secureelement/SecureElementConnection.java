package com.assaabloy.mobilekeys.api.secureelement;

/**
 * A channel to a secure element holding the Seos: command APDUs in, response APDUs out.
 */
public interface SecureElementConnection {

    byte[] transceive(byte[] command);

    void close();
}
