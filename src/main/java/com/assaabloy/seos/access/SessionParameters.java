/*
 * Immutable pair of a Select and a GenesisPrivacyKeyset, made through the nested Builder. Set
 * either value or both on the builder, then build() copies the builder's current values into a new
 * instance. build() checks nothing, so an unset value stays null. Changing the builder later
 * leaves instances it already built untouched, so one builder can build several.
 */
package com.assaabloy.seos.access;

import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;

/**
 * The selection and privacy keyset that a session is opened with.
 */
public final class SessionParameters {

    private final Select selection;
    private final GenesisPrivacyKeyset privacyKeyset;

    private SessionParameters(Builder builder) {
        this.selection = builder.selection;
        this.privacyKeyset = builder.privacyKeyset;
    }

    public Select selection() {
        return selection;
    }

    public GenesisPrivacyKeyset privacyKeyset() {
        return privacyKeyset;
    }

    public static final class Builder {

        private Select selection;
        private GenesisPrivacyKeyset privacyKeyset;

        public Builder setSelection(Select selection) {
            this.selection = selection;
            return this;
        }

        public Builder setPrivacyKeyset(GenesisPrivacyKeyset privacyKeyset) {
            this.privacyKeyset = privacyKeyset;
            return this;
        }

        public SessionParameters build() {
            return new SessionParameters(this);
        }
    }
}
