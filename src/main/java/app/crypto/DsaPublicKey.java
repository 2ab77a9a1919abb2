package app.crypto;

/**
 * Declares no members; only the PublicKey and KeyInfo methods apply.
 */
public interface DsaPublicKey extends PublicKey {

}
