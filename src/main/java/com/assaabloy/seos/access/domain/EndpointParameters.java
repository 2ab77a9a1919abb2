/*
 * Holds the value of the DF44 object. DataObject's list of parsers includes this Parser, and
 * seosTag always returns DF44 whatever tag was read.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/**
 * The parameters of the endpoint that the Seos holds.
 */
public final class EndpointParameters implements SeosObject {

    public static final SeosTag TAG = new SeosTag(0xDF44);

    private final byte[] data;

    EndpointParameters(byte[] data) {
        this.data = ArrayUtils.copy(data);
    }

    @Override
    public SeosTag seosTag() {
        return TAG;
    }

    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }

    static class Parser implements Parsable<EndpointParameters> {

        @Override
        public EndpointParameters parse(SeosTag tag, SeosTag applicationTag, byte[] data) {
            return new EndpointParameters(data);
        }

        @Override
        public boolean canParse(SeosTag tag, SeosTag applicationTag, byte[] data) {
            // Only the outer tag counts, and applicationTag and data are ignored. A DF44 response
            // therefore matches on the first try, unless an earlier parser in DataObject's list
            // accepts it.
            return tag.equals(TAG);
        }
    }
}
