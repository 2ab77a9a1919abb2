package com.assaabloy.mobilekeys.api.internal.http;

/** Written by h4c with only what KeyRecord and KeyStorage use; the owner's (h4d) file replaces it (union). */
public interface ServerClient {

    enum RequestType {
        GET,
        ACK,
        REDEEM,
        UPDATE
    }
}
