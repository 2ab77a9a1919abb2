package app.crypto;

/**
 * Declares no members; BlockCipher2 and Signer build on this type.
 */
public interface SecretKey2 extends KeyInfo {

}
