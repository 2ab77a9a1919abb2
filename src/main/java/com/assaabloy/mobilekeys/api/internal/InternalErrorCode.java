package com.assaabloy.mobilekeys.api.internal;

public enum InternalErrorCode {
    API_SESSION_CLOSED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    DATA_STORAGE_DECRYPTION_FAILED,
    ENDPOINT_ERROR,
    INTERNAL_ERROR,
    SECURE_ELEMENT_ERROR,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_ERROR,
    UNKNOWN_INVITATION_CODE;

    /** The error that a server's HTTP status tells of: its own failure (5xx) or the endpoint's request. */
    public static InternalErrorCode fromStatusCode(int statusCode) {
        return statusCode >= 500 ? SERVER_COMMUNICATION_FAILED : ENDPOINT_ERROR;
    }
}
