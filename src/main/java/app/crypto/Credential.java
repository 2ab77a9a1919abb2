package app.crypto;

/**
 * Declares no members; only the ExtendedKey and KeyInfo methods apply.
 */
public interface Credential extends ExtendedKey {

}
