package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector;

/**
 * The SDK's {@link MobileKeys}, with the statistics collector its parts report to.
 */
public abstract class InternalMobileKeys implements MobileKeys {

    public abstract StatisticsCollector getStatisticsCollector();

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
