package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.eligibility.DataStore;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SelectionResult;

/**
 * The endpoint as read from the Seos: its parameters name it, its data object tells that an environment
 * personalized it, and that environment (else the URL stored on the device) is where it downloads from.
 */
public final class EndpointInfoImpl implements EndpointInfo {

    private final ResponseData responseData;
    private final Environment environment;
    private final EndpointParameters parameters;
    private final String storedUrl;

    public EndpointInfoImpl(ResponseData responseData, Environment environment, EndpointParameters parameters,
            SelectionResult selectionResult, String storedUrl, DataStore dataStore) {
        this.responseData = responseData;
        this.environment = environment;
        this.parameters = parameters;
        this.storedUrl = storedUrl;
    }

    @Override
    public String getSeosId() {
        return HexUtils.toHex(parameters.seosData());
    }

    @Override
    public boolean isPersonalized() {
        return responseData != ResponseData.DEFAULT;
    }

    @Override
    public String getDirectDownloadURL() {
        return environment != null ? environment.url() : storedUrl;
    }

    @Override
    public String getServer() {
        return environment != null ? environment.url() : null;
    }
}
