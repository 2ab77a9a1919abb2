package com.assaabloy.mobilekeys.api.ble;

import java.io.Serializable;

/**
 * The outcome of a finished opening: its status, the reader's status payload and the opening type.
 */
public final class OpeningResult implements Serializable {
    private final OpeningStatus status;
    private final byte[] statusPayload;
    private final OpeningType openingType;

    public OpeningResult(OpeningStatus status, byte[] statusPayload, OpeningType openingType) {
        this.status = status;
        this.statusPayload = statusPayload;
        this.openingType = openingType;
    }

    public byte[] getStatusPayload() {
        return statusPayload;
    }
}
