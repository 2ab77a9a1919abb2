package app.crypto;

/**
 * Adds no members; ApduProcessor.setKey and KeyExchange accept this type specifically.
 */
public interface PrivateKey extends KeyInfo {

}
