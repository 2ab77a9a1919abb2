package app.crypto;

/**
 * sign takes only an offset; the other data operations take explicit lengths.
 */
public interface EcKey {
    void reset();
    void update(byte[] data, short offset, short length) throws CardException;
    void sign(byte[] data, short offset) throws CardException;
    void verify(byte[] data, short offset, short length) throws CardException;
    void encrypt(byte[] data, short offset, short length) throws CardException;
    void decrypt(byte[] data, short offset, short length) throws CardException;
}
