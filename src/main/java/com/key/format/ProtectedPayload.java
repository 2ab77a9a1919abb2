package com.key.format;

/**
 * Data together with the kind of protection applied to it (implemented by ProtectedData).
 */
public interface ProtectedPayload {

    byte[] data();

    ProtectionType protectionType();

    /**
     * The kinds of protection; no caller names one yet.
     */
    enum ProtectionType {
    }
}
