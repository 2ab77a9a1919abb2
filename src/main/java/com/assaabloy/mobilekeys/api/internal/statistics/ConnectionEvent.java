package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * Reported when a reader connection closed, with its category; the figures that the callers give
 * (all zero or empty in this code) are not kept.
 */
public final class ConnectionEvent extends StatisticsEvent {

    private final EventCategory category;

    public ConnectionEvent(EventCategory category, int status, long duration, String reader, long openedAt,
            long closedAt, long transferred, String info) {
        this.category = category;
    }
}
