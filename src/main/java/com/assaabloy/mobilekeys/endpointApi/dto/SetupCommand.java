/*
 * Holds the id and type that every setup command carries; subclasses such as AkeCommand add their
 * own fields.
 */
package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * A setup command from the server.
 */
public class SetupCommand {

    private String commandId;
    private CommandType commandType;

    public String getCommandId() {
        return commandId;
    }

    public CommandType getCommandType() {
        return commandType;
    }
}
