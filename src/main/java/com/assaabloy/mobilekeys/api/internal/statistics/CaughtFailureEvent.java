package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * Reports a failure that a part of the SDK caught, with its category.
 */
public final class CaughtFailureEvent extends StatisticsEvent {

    public enum Category {
        ERROR
    }

    private final Throwable error;
    private final Category category;

    public CaughtFailureEvent(Throwable error, Category category) {
        this.error = error;
        this.category = category;
    }
}
