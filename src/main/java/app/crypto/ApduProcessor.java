package app.crypto;

/**
 * Both operations report failures as CardException with a reason code.
 */
public abstract class ApduProcessor {
    public abstract short transform(byte[] data, short offset, short length, byte[] responseBuffer) throws CardException;
    public abstract void setKey(PrivateKey key) throws CardException;
}
