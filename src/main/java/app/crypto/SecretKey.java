package app.crypto;

/**
 * Declares no members; BlockCipherKey and Signer build on this type.
 */
public interface SecretKey extends KeyInfo {

}
