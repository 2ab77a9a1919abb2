package com.assaabloy.mobilekeys.api.internal.statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the statistics events that the SDK's parts report.
 */
public class StatisticsCollector {

    private final List<StatisticsEvent> events = new ArrayList<>();

    public synchronized void report(StatisticsEvent event) {
        events.add(event);
    }

    public void record(StatisticsEvent event) {
        report(event);
    }
}
