package com.assaabloy.mobilekeys.api;

/**
 * What is known about the endpoint set up on this device.
 */
public interface EndpointInfo {

    String getSeosId();

    boolean isPersonalized();

    String getDirectDownloadURL();

    String getServer();
}
