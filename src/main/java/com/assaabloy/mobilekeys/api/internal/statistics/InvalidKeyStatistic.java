package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * Reported when stored data could not be read because its key is no longer valid.
 */
public final class InvalidKeyStatistic extends StatisticsEvent {
}
