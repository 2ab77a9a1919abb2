package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

/**
 * Reported when an AKE setup command was answered, with the server's status, the number of AKE commands
 * so far and the error that failed it, if any.
 */
public final class AkeEvent extends StatisticsEvent {

    private final int status;
    private final int count;
    private final InternalErrorCode errorCode;

    public AkeEvent(int status, int count) {
        this(status, count, null);
    }

    public AkeEvent(int status, int count, InternalErrorCode errorCode) {
        this.status = status;
        this.count = count;
        this.errorCode = errorCode;
    }
}
