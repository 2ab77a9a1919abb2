package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

/**
 * Reported when a personalize setup command was answered, with the server's status, the error that failed
 * it, if any, and the number of polls before it.
 */
public final class PersonalizeEvent extends StatisticsEvent {

    private final int status;
    private final InternalErrorCode errorCode;
    private final int pollCount;

    public PersonalizeEvent(int status, int pollCount) {
        this(status, null, pollCount);
    }

    public PersonalizeEvent(int status, InternalErrorCode errorCode, int pollCount) {
        this.status = status;
        this.errorCode = errorCode;
        this.pollCount = pollCount;
    }
}
