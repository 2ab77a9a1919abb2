package app.crypto;

/**
 * Declares no members; all its operations come from SecretKey and KeyInfo.
 */
public interface Signer extends SecretKey {

}
