package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Endpoint properties sent to the server.
 */
public enum EndpointApiProperty {
    ACCESS_TOKEN,
    PUSH_ID
}
