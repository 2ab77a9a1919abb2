package com.assaabloy.mobilekeys.api;

/**
 * Receives the outcome of an asynchronous {@link MobileKeys} transaction.
 */
public interface MobileKeysCallback {

    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException exception);
}
