package app.crypto;

/**
 * Adds no members; KeyPair takes its first argument as this type.
 */
public interface PublicKey extends KeyInfo {
}
