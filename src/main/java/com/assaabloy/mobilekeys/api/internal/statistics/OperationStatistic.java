/*
 * Tells the statistics collector which kind of data storage cipher work failed: encrypting or
 * decrypting.
 */
package com.assaabloy.mobilekeys.api.internal.statistics;

/**
 * Reported when a data storage operation failed.
 */
public final class OperationStatistic extends StatisticsEvent {

    public enum OperationType {
        ENCRYPTION,
        DECRYPTION
    }

    private final OperationType operationType;

    public OperationStatistic(OperationType operationType) {
        this.operationType = operationType;
    }
}
