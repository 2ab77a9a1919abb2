package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * Reported when an endpoint setup completed.
 */
public final class CompletedEvent extends StatisticsEvent {
}
