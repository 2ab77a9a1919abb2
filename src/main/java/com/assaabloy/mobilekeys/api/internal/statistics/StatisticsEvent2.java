package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * A statistics event about a failure.
 */
public final class StatisticsEvent2 {

    public enum Category {
        ERROR
    }

    public final Throwable cause;
    public final Category category;

    public StatisticsEvent2(Throwable cause, Category category) {
        this.cause = cause;
        this.category = category;
    }
}
