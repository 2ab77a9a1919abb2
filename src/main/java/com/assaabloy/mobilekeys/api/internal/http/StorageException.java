/*
 * Checked exception for storage failures, carrying a message and optionally the underlying cause.
 */
package com.assaabloy.mobilekeys.api.internal.http;

public final class StorageException extends Exception {

    public StorageException(String detailMessage) {
        super(detailMessage);
    }

    public StorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
