package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * An event that the SDK's parts report to the {@link StatisticsCollector}.
 */
public abstract class StatisticsEvent {
}
