/*
 * Keeps one SessionStatistics tracker that callers reach through getTracker to time a session's
 * phases. reportSession copies those timings into the report and then hands the report to the
 * collector.
 */
package com.assaabloy.mobilekeys.api.internal.util;

import com.assaabloy.mobilekeys.api.ble.BleSessionReport;
import com.assaabloy.mobilekeys.api.internal.statistics.SessionStatistics;
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector;

/**
 * Hands a BLE session's report, with the timing of its phases, to the statistics collector.
 */
public final class StatisticsReporter {
    private final StatisticsCollector collector;
    private final SessionStatistics tracker = new SessionStatistics();

    public StatisticsReporter(StatisticsCollector collector) {
        this.collector = collector;
    }

    public SessionStatistics getTracker() {
        return tracker;
    }

    public void reportSession(BleSessionReport report, long sessionStart) {
        // This is set before record, so the collector gets the report with its phase timings;
        // sessionStart is passed to the tracker unchanged.
        report.phaseMillis = tracker.phasesSince(sessionStart);
        collector.record(report);
    }
}
