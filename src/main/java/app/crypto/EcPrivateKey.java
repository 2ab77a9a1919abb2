package app.crypto;

/**
 * commit takes no length, so the implementation decides how many bytes it uses.
 */
public interface EcPrivateKey extends EcKey, PrivateKey {
    void commit(byte[] data, short offset) throws CardException;
}
