package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.List;

/**
 * A setup command carrying command APDUs (hex) for the secure element.
 */
public class AkeCommand extends SetupCommand {

    private List<String> commands;
    private boolean keepSession;

    public List<String> getCommands() {
        return commands;
    }

    public boolean isKeepSession() {
        return keepSession;
    }
}
