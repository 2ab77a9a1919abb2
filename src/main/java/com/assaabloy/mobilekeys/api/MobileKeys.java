package com.assaabloy.mobilekeys.api;

import java.util.List;

/**
 * The endpoint and its keys: startup, setup from an invitation code, update, listing and unregistering.
 */
public interface MobileKeys {

    void applicationStartup(MobileKeysCallback callback);

    void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration);

    void endpointUpdate(MobileKeysCallback callback);

    void unregisterEndpoint(MobileKeysCallback callback);

    boolean isEndpointSetupComplete() throws MobileKeysException;

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    List<MobileKey> listMobileKeys() throws MobileKeysException;
}
