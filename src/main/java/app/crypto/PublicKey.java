package app.crypto;

/**
 * Adds no members; KeyExchange takes its first argument as this type.
 */
public interface PublicKey extends KeyInfo {
}
