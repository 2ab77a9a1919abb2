package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * How the device handled a setup command.
 */
public enum CommandStatus {
    OK,
    FAILED
}
