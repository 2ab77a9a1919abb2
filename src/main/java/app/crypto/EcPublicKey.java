package app.crypto;

/**
 * load and compute take only an offset, so the implementation fixes the extent.
 */
public interface EcPublicKey extends EcKey, PublicKey {
    void load(byte[] data, short offset) throws CardException;
    short compute(byte[] data, short offset) throws CardException;
}
