package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.util.EventReporter;
import com.assaabloy.seos.access.util.SeosConstants;

/**
 * Opens the {@link SeosSession} that answers a reader: a reader session on the SDK's secure element,
 * which the reader's own SELECT reaches as it comes.
 */
public final class SeosSessionFactory {

    private SeosSessionFactory() {
    }

    public static SeosSession create(MobileKeys mobileKeys, HceCallbacks callbacks, ConnectionMode mode) {
        InternalMobileKeys keys = (InternalMobileKeys) mobileKeys;
        callbacks.getLogger().debug("opening a Seos session over {}", mode);
        return new SeosSession(keys.getSecureElement().openSession(SeosConstants.getSeosAppletAid(), false),
                callbacks, new EventReporter(keys.statisticsCollector()));
    }
}
