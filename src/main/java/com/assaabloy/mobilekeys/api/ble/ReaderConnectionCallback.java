/*
 * Bridges reader connection broadcasts to a ReaderConnectionListener. registerReceiver installs a
 * receiver for ReaderConnectionEvents.ACTION that passes each intent to
 * ReaderConnectionEvents.deliver, and unregisterReceiver removes it.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.assaabloy.mobilekeys.api.ble.session.ReaderConnectionEvents;

/**
 * Receives the SDK's reader connection events and hands each to the registered listener.
 */
public final class ReaderConnectionCallback {
    private final Context context;
    /**
     * Null while nothing is registered, so unregisterReceiver can be called any number of times.
     */
    private BroadcastReceiver receiver;

    public ReaderConnectionCallback(Context context) {
        this.context = context;
    }

    public void registerReceiver(final ReaderConnectionListener listener) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ReaderConnectionEvents.deliver(intent, listener);
            }
        };
        IntentFilter filter = new IntentFilter(ReaderConnectionEvents.ACTION);
        // From Android 13 the export flag can be given. RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void unregisterReceiver() {
        // The field is cleared after unregistering, so a second call does nothing instead of
        // making the platform throw.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
