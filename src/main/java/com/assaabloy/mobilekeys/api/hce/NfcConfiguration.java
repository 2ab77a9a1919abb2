package com.assaabloy.mobilekeys.api.hce;

/**
 * The {@link NfcParameters} given to the SDK through its {@link Builder}: NFC always attempted, one
 * transaction per opening, no timeout and no back-off unless set.
 */
public class NfcConfiguration implements NfcParameters {

    private final boolean attemptNfcWithScreenOff;
    private final AttemptNfcPredicate attemptNfcPredicate = () -> true;

    private NfcConfiguration(Builder builder) {
        this.attemptNfcWithScreenOff = builder.attemptNfcWithScreenOff;
    }

    @Override
    public AttemptNfcPredicate attemptNfcPredicate() {
        return attemptNfcPredicate;
    }

    @Override
    public boolean attemptNfcWithScreenOff() {
        return attemptNfcWithScreenOff;
    }

    @Override
    public int timeout() {
        return 0;
    }

    @Override
    public long transactionBackOff() {
        return 0;
    }

    @Override
    public int numberOfNfcTransactionsNeeded() {
        return 1;
    }

    public static class Builder {

        private boolean attemptNfcWithScreenOff;

        /**
         * Whether NFC is answered while the screen is off.
         */
        public Builder unsafe_setAttemptNfcWithScreenOff(boolean attemptNfcWithScreenOff) {
            this.attemptNfcWithScreenOff = attemptNfcWithScreenOff;
            return this;
        }

        public NfcConfiguration build() {
            return new NfcConfiguration(this);
        }
    }
}
