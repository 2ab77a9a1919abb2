package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * Reported when the server answered an invitation code, with its status.
 */
public final class ResponseEvent extends StatisticsEvent {

    private final int status;

    public ResponseEvent(int status) {
        this.status = status;
    }
}
