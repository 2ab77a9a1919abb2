package app.crypto;

public interface BlockCipherKey extends SecretKey {
    byte getKey(byte[] data, short offset) throws CardException;
    /**
     * Bad arrays or offsets surface as these unchecked exceptions, not as CardException.
     */
    void setKey(byte[] data, short offset) throws CardException, NullPointerException, ArrayIndexOutOfBoundsException;
}
