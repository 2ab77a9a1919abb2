package app.util;

/**
 * Carries a short reason code, which CodedException stores big-endian.
 */
public final class StatusException extends CodedException {
    public StatusException(short reason) {
        super(reason);
    }
}
