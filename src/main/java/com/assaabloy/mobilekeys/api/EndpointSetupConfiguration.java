/*
 * Carries no options; its private constructor leaves Builder.build as the only way to create one.
 */
package com.assaabloy.mobilekeys.api;

/**
 * Options of an endpoint setup.
 */
public class EndpointSetupConfiguration {

    private EndpointSetupConfiguration() {
    }

    public static class Builder {

        public EndpointSetupConfiguration build() {
            return new EndpointSetupConfiguration();
        }
    }
}
