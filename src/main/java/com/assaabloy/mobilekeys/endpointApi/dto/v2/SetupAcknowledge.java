/*
 * Answers a setup command with its status, the invitation code and the response APDUs as hex. The
 * list passed in is held itself, not copied.
 */
package com.assaabloy.mobilekeys.endpointApi.dto.v2;

import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;

import java.util.List;

/**
 * Request body that answers a setup command.
 */
public class SetupAcknowledge {

    private String invitationCode;
    private CommandStatus commandStatus;
    private List<String> responseApdus;

    /**
     * Sets the same field as setCommandStatus but returns this, so a status can be set as the
     * object is built.
     */
    public SetupAcknowledge withCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
        return this;
    }

    public void setInvitationCode(String invitationCode) {
        this.invitationCode = invitationCode;
    }

    public void setCommandStatus(CommandStatus commandStatus) {
        this.commandStatus = commandStatus;
    }

    public void setResponseApdus(List<String> responseApdus) {
        this.responseApdus = responseApdus;
    }
}
