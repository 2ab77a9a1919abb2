/*
 * Abstract base for signature and MAC engines, with a static factory that picks the concrete
 * engine from an algorithm code and hands that same code to it. initialize takes a key and a mode
 * byte, and update feeds message bytes from a range. sign writes into an output buffer at an
 * offset and returns a short. verify checks a message range against a signature range and returns
 * a boolean.
 */
package app.crypto;

import com.selvarel.bridge.adapter.BcSignature;
import com.selvarel.adapter.BcMacEngine;

public abstract class Signature {
    public abstract short sign(byte[] data, short offset, byte[] outBuffer, short outOffset)
            throws CardException;

    public abstract boolean verify(byte[] msg, short msgOffset, short msgLen, byte[] sig, short sigOffset,
            short sigLen) throws CardException;

    public abstract void initialize(KeyInfo keyInfo, byte mode) throws CardException;

    public abstract void update(byte[] data, short offset, short length) throws CardException;

    /**
     * Codes 1 to 8 and 18 give BcMacEngine, and codes 9 to 13, 17 and 24 give BcSignature. Any other
     * code throws CardException with reason 3, as CipherFactory does for unknown kinds.
     */
    public static final Signature forType(byte algo) throws CardException {
        switch (algo) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return new BcMacEngine(algo);
            case 9:
            case 17:
            case 24:
            case 10:
            case 11:
            case 12:
            case 13:
                return new BcSignature(algo);
            case 18:
                return new BcMacEngine(algo);
            default:
                throw new CardException((short) 3);
        }
    }
}
