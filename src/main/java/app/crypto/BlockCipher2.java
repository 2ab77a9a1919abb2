package app.crypto;

public interface BlockCipher2 extends SecretKey2 {
    byte process(byte[] data, short offset) throws CardException;
    /**
     * Bad arrays or offsets surface as these unchecked exceptions, not as CardException.
     */
    void complete(byte[] data, short offset) throws CardException, NullPointerException, ArrayIndexOutOfBoundsException;
}
