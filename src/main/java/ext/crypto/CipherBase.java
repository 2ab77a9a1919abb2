package ext.crypto;

import app.crypto.CardException;
import app.crypto.KeyInfo;

/**
 * A block cipher of the card runtime. Mode 2 encrypts and any other mode decrypts; failures come
 * as CardException with a reason code.
 */
public abstract class CipherBase {
    public abstract void init(KeyInfo keyInfo, byte mode) throws CardException;

    public abstract void initWithIv(KeyInfo keyInfo, byte mode, byte[] iv, short offset) throws CardException;

    public abstract short doFinal(byte[] in, short inOffset, short inLength, byte[] out, short outOffset)
            throws CardException;

    public abstract short update(byte[] in, short inOffset, short inLength, byte[] out, short outOffset)
            throws CardException;
}
