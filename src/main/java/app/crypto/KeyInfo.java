package app.crypto;

/**
 * Base type that every key interface in this package extends.
 */
public interface KeyInfo {
    boolean isReady();
    short getSize();
    byte getKind();
}
