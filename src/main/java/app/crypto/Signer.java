package app.crypto;

/**
 * Declares no members; all its operations come from SecretKey2 and KeyInfo.
 */
public interface Signer extends SecretKey2 {

}
