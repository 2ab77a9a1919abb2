package com.garvira.session;

/**
 * An applet that the card simulator installs: install creates the applet, which registers itself
 * (Applet.register) under the AID given in data.
 */
public interface AppletHandle {

    void install(byte[] data, short offset, byte length);
}
