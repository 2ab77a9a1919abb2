package com.assaabloy.mobilekeys.api.internal.util

import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.internal.statistics.SessionStatistics
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector

/**
 * Hands a BLE session's report and the timing of its phases to the statistics collector.
 */
class StatisticsReporter(private val collector: StatisticsCollector) {
    val tracker = SessionStatistics()

    fun reportSession(report: BleSessionReport, sessionStart: Long) {
        collector.record(report)
        collector.record(tracker.phasesSince(sessionStart))
    }
}
