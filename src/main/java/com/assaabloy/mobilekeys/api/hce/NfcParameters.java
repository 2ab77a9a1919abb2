package com.assaabloy.mobilekeys.api.hce;

/**
 * How the HCE service answers NFC readers.
 */
public interface NfcParameters {

    AttemptNfcPredicate attemptNfcPredicate();

    boolean attemptNfcWithScreenOff();

    int timeout();

    long transactionBackOff();

    int numberOfNfcTransactionsNeeded();

    /**
     * Asked before each NFC transaction whether it is to be attempted.
     */
    interface AttemptNfcPredicate {

        boolean attemptNfc();
    }
}
