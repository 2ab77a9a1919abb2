package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector;

/**
 * Hands the events of a connection to the statistics collector.
 */
public final class EventReporter {

    public final StatisticsCollector collector;

    public EventReporter(StatisticsCollector collector) {
        this.collector = collector;
    }
}
