package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;

/**
 * Reported when a CDM setup command was answered, with the server's status and the error that failed it,
 * if any.
 */
public final class CdmEvent extends StatisticsEvent {

    private final int status;
    private final InternalErrorCode errorCode;

    public CdmEvent(int status) {
        this(status, null);
    }

    public CdmEvent(int status, InternalErrorCode errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }
}
