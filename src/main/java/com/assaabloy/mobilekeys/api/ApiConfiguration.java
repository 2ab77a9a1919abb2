/*
 * Immutable configuration built through the nested Builder, whose setters each store one value and
 * return the builder for chaining. Values never set stay null. Only the NFC parameters can be read
 * from outside; the application id and description sit in private fields with no getter here.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.hce.NfcParameters;

/**
 * How the application identifies itself to the SDK, and its NFC parameters.
 */
public class ApiConfiguration {

    private final String applicationId;
    private final String applicationDescription;
    private final NfcParameters nfcParameters;

    private ApiConfiguration(Builder builder) {
        this.applicationId = builder.applicationId;
        this.applicationDescription = builder.applicationDescription;
        this.nfcParameters = builder.nfcParameters;
    }

    public NfcParameters getNfcParameters() {
        return nfcParameters;
    }

    public static class Builder {

        private String applicationId;
        private String applicationDescription;
        private NfcParameters nfcParameters;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public Builder setNfcParameters(NfcParameters nfcParameters) {
            this.nfcParameters = nfcParameters;
            return this;
        }

        /**
         * Each call copies the builder's current values into a new configuration, so later setter
         * calls leave configurations already built unchanged.
         */
        public ApiConfiguration build() {
            return new ApiConfiguration(this);
        }
    }
}
