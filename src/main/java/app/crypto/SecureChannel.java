package app.crypto;

/**
 * load and compute take only an offset, so the implementation fixes the extent.
 */
public interface SecureChannel extends Session2, PublicKey {
    void load(byte[] data, short offset) throws CardException;
    short compute(byte[] data, short offset) throws CardException;
}
