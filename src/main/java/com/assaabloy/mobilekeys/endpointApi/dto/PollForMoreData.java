package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * A setup command asking the device to wait and poll again.
 */
public class PollForMoreData extends SetupCommand {

    private int pollIntervalMillis;

    public int getPollIntervalMillis() {
        return pollIntervalMillis;
    }
}
