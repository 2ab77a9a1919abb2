/*
 * Holds the process-wide SDK handle, and getInstance returns the same object on every call.
 * initialize builds one MobileKeysImpl from the application context and stores it as both the
 * MobileKeys and the ReaderConnectionController. Before initialize both getters return null and
 * isInitialized is false. A second initialize replaces both with a new implementation. Every
 * accessor synchronizes on the instance, so a reader sees both fields from the same initialize.
 */
package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.internal.MobileKeysImpl;

/**
 * Entry point of the SDK: one instance per process, initialized once with the application's configurations.
 */
public final class MobileKeysApi {

    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        MobileKeysImpl keys = new MobileKeysImpl(context.getApplicationContext(), apiConfiguration, scanConfiguration);
        mobileKeys = keys;
        readerConnectionController = keys;
    }

    public synchronized boolean isInitialized() {
        return mobileKeys != null;
    }

    public synchronized MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
