package com.assaabloy.mobilekeys.api.ble.session

import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsEvent

/**
 * One timed event of a conversation: when its intent was sent, and the milliseconds since.
 */
data class LogEntry(val sentAt: String, val conversation: String, val elapsedMillis: Long) : StatisticsEvent()
