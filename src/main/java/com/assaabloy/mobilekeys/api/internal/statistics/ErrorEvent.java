package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Reported when an endpoint setup failed, with the error, the index of the setup command being handled
 * and the invitation code.
 */
public final class ErrorEvent extends StatisticsEvent {

    private final ApiException error;
    private final int index;
    private final String invitationCode;

    public ErrorEvent(ApiException error, int index, String invitationCode) {
        this.error = error;
        this.index = index;
        this.invitationCode = invitationCode;
    }
}
