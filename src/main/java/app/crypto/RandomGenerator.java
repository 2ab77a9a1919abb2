package app.crypto;

/**
 * Takes one data range and no output buffer; errors come as CardException.
 */
public abstract class RandomGenerator {
    public abstract void generate(byte[] data, short offset, short length)
            throws CardException;
}
