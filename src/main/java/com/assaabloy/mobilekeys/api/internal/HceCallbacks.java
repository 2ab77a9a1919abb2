package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger;
import com.assaabloy.mobilekeys.api.internal.broadcast.EventBroadcaster;
import com.assaabloy.mobilekeys.api.internal.util.EventReporter;
import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * What a {@link SeosSession} asks of the service that it answers a reader for: the events to
 * broadcast when it opens, closes or meets a status word (null for none), and how to report its close.
 */
public interface HceCallbacks {

    EventBroadcaster getEventBroadcaster();

    Log4KeysLogger getLogger();

    Object onSessionOpenedEvent();

    Object onSessionClosedEvent();

    Object onSessionInfoEvent(StatusWord statusWord);

    void reportOnClosed(EventReporter eventReporter);
}
