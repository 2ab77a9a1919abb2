package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;
import com.assaabloy.mobilekeys.api.internal.util.EventReporter;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.session.ResponseApdu;
import com.assaabloy.seos.access.apdu.ApduCommand;

/**
 * Answers a reader's command APDUs from the Seos on the secure element, and tells the service's
 * callbacks when it opens, closes, or answers with a status other than success.
 */
public class SeosSession {

    private final ReaderSession session;
    private final HceCallbacks callbacks;
    private final EventReporter eventReporter;

    SeosSession(ReaderSession session, HceCallbacks callbacks, EventReporter eventReporter) {
        this.session = session;
        this.callbacks = callbacks;
        this.eventReporter = eventReporter;
        broadcast(callbacks.onSessionOpenedEvent());
    }

    public ResponseApdu processApdu(byte[] apdu) {
        ResponseApdu response = session.process(new ApduCommand(apdu));
        if (!response.isValidStatus()) {
            broadcast(callbacks.onSessionInfoEvent(response.statusWord()));
        }
        return response;
    }

    public void close() {
        session.close();
        broadcast(callbacks.onSessionClosedEvent());
        callbacks.reportOnClosed(eventReporter);
    }

    private void broadcast(Object event) {
        if (event != null) {
            callbacks.getEventBroadcaster().broadcastConnectionEvent((HceConnectionEvent) event);
        }
    }
}
