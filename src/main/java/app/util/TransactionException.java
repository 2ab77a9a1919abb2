package app.util;

/**
 * Carries a short reason code, which CodedException stores big-endian.
 */
public final class TransactionException extends CodedException {
    public TransactionException(short reason) {
        super(reason);
    }
}
