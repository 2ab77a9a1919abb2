package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector;

/**
 * The SDK's {@link MobileKeys}, with the statistics collector its parts report to.
 */
public abstract class InternalMobileKeys implements MobileKeys {

    public abstract StatisticsCollector getStatisticsCollector();

    /**
     * The secure element that holds the endpoint's Seos, which the HCE service's sessions answer from.
     */
    public abstract SeosSecureElementSession getSecureElement();

    public StatisticsCollector statisticsCollector() {
        return getStatisticsCollector();
    }

    public StatisticsCollector getStatistics() {
        return getStatisticsCollector();
    }

    public StatisticsCollector statisticsRecorder() {
        return getStatisticsCollector();
    }
}
