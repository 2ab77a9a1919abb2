package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * Kinds of setup command the server sends.
 */
public enum CommandType {
    CDM,
    POLL,
    PERSONALIZE,
    AKE
}
