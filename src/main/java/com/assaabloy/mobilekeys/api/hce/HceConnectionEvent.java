package com.assaabloy.mobilekeys.api.hce;

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType;
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/**
 * A reader connection event of the HCE service: opened, closed (with Android's deactivation reason) or info.
 */
public class HceConnectionEvent {

    private final Object connection;
    private final ReaderConnectionEventType eventType;
    private final int reason;
    private final ReaderConnectionInfoType infoType;

    public HceConnectionEvent(Object connection, ReaderConnectionEventType eventType, int reason,
                              ReaderConnectionInfoType infoType) {
        this.connection = connection;
        this.eventType = eventType;
        this.reason = reason;
        this.infoType = infoType;
    }
}
