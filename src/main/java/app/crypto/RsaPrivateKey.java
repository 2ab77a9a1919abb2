package app.crypto;

/**
 * Declares no members of its own, so it adds nothing beyond PrivateKey.
 */
public interface RsaPrivateKey extends PrivateKey {

}
