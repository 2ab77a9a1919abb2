package app.crypto;

/**
 * Adds no members; ApduProcessor.setKey and KeyPair accept this type specifically.
 */
public interface PrivateKey extends KeyInfo {

}
