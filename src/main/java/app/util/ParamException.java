package app.util;

/**
 * Carries a short fault code, which CodedException stores big-endian.
 */
public final class ParamException extends CodedException {
    public ParamException(short fault) {
        super(fault);
    }
}
