package app.util;

/**
 * Carries a short reason code, which CodedException stores big-endian.
 */
public final class LengthException extends CodedException {
    public LengthException(short reason) {
        super(reason);
    }
}
