package app.crypto;

/**
 * Declares no members of its own, so it adds nothing beyond ExtendedKey.
 */
public interface RsaPrivateKey extends ExtendedKey {

}
