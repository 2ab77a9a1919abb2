/*
 * Declares access to a KeyBundle, a check over an array of byte-array keys, and a clear operation.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

public interface KeyHolder {

    KeyBundle getBundle();

    boolean verifyKeys(byte[][] keys);

    void clear();
}
