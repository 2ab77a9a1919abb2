package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SessionParameters;

import java.util.List;

/**
 * The endpoint and its keys: startup, setup from an invitation code, update, listing and unregistering.
 */
public interface MobileKeys {

    /**
     * Opens the Seos itself, without a privacy keyset; readers of the endpoint fall back to the Genesis
     * keyset when this fails.
     */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder()
            .setSelection(Select.selectEmptySeos())
            .build();

    void applicationStartup(MobileKeysCallback callback);

    void endpointSetup(MobileKeysCallback callback, String invitationCode, EndpointSetupConfiguration configuration);

    void endpointUpdate(MobileKeysCallback callback);

    void unregisterEndpoint(MobileKeysCallback callback);

    boolean isEndpointSetupComplete() throws MobileKeysException;

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    List<MobileKey> listMobileKeys() throws MobileKeysException;
}
