package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

/**
 * A key held by the endpoint: the OID of its ADF and that ADF's metadata.
 */
public class MobileKey {

    private final Oid identifier;
    private final Metadata metadata;

    public MobileKey(Oid identifier, Metadata metadata) {
        this.identifier = identifier;
        this.metadata = metadata;
    }

    public Oid getIdentifier() {
        return identifier;
    }
}
