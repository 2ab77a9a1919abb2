package app.crypto;

import app.util.CodedException;

/**
 * Carries a short reason code, which CodedException stores big-endian.
 */
public final class CardException extends CodedException {
    public CardException(short reason) {
        super(reason);
    }
}
