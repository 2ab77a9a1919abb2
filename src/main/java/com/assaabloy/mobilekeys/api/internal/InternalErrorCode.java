package com.assaabloy.mobilekeys.api.internal;

public enum InternalErrorCode {
    DATA_STORAGE_ENCRYPTION_FAILED,
    DATA_STORAGE_DECRYPTION_FAILED
}
