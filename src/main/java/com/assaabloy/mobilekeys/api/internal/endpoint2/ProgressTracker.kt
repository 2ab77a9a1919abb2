package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector

/**
 * Progress of an endpoint setup: where its events go, and how many poll and AKE commands came so far.
 */
class ProgressTracker(statistics: StatisticsCollector?) {
    val events: StatisticsCollector = statistics ?: StatisticsCollector()
    var pollCount = 0
    var akeCount = 0
}
