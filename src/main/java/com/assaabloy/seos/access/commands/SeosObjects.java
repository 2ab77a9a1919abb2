package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.SeosTag;

/**
 * The tags of the Seos objects that commands read.
 */
public final class SeosObjects {

    public static final SeosTag ENDPOINT_PARAMETERS = EndpointParameters.TAG;

    private SeosObjects() {
    }

    /**
     * The tag of a data object, from its tag number.
     */
    public static SeosTag dataObject(int tag) {
        return new SeosTag(tag);
    }
}
