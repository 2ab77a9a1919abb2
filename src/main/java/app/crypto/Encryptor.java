package app.crypto;

/**
 * Takes one data range and no output buffer; errors come as CardException.
 */
public abstract class Encryptor {
    public abstract void apply(byte[] data, short offset, short length)
            throws CardException;
}
