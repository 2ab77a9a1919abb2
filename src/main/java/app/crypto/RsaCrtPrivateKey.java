package app.crypto;

/**
 * Declares no members; only the PrivateKey and KeyInfo methods apply.
 */
public interface RsaCrtPrivateKey extends PrivateKey {

}
