/*
 * Lets JavaScript turn NFC reader mode on and off for the current activity. While it is on, the
 * adapter acts only as a reader, so card emulation is off, and discovered tags go to a callback
 * that ignores them. Both methods answer through one callback string: an error text when the NFC
 * manager, adapter or activity is missing, otherwise a success word.
 */
package com.cytemex.core;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class WalletSuppressAPI extends ReactContextBaseJavaModule {
    /**
     * Static and overwritten by each constructor; used to look up the NFC service.
     */
    private static ReactApplicationContext reactContext;
    private static String SuppressToken;

    WalletSuppressAPI(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as PassPresentationSuppression.
        return "PassPresentationSuppression";
    }

    @ReactMethod
    public void SuppressWallet(Callback callback) {
        // Enable reader mode on the default NFC adapter
        NfcManager nfcManager = (NfcManager) reactContext.getSystemService(Context.NFC_SERVICE);

        // A device without NFC yields a null manager or adapter; each missing piece is reported as
        // text, and reader mode is left untouched.
        if (nfcManager == null) {
            callback.invoke("NfcManager is null");
            return;
        }

        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        if (nfcAdapter == null) {
            callback.invoke("NfcAdapter is null");
            return;
        }
        Activity activity = getCurrentActivity();

        if (activity == null) {
            callback.invoke("Activity is null");
            return;
        }
        // Only NFC-A tags are polled and the NDEF check is skipped; the empty callback drops every
        // discovered tag, and the null Bundle passes no extra reader options.
        nfcAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag) {
            }
        }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        // "Suppressed" is sent once the enable call returns.
        callback.invoke("Suppressed");
    }

    @ReactMethod
    public void UnSuppressWallet(Callback callback) {
        // Turn reader mode off again, with the same answers as SuppressWallet
        NfcManager nfcManager = (NfcManager) reactContext.getSystemService(Context.NFC_SERVICE);

        if (nfcManager == null) {
            callback.invoke("NfcManager is null");
            return;
        }

        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

        if (nfcAdapter == null) {
            callback.invoke("NfcAdapter is null");
            return;
        }
        Activity activity = getCurrentActivity();

        if (activity == null) {
            callback.invoke("Activity is null");
            return;
        }
        // Disabling uses the activity that is current now, so it pairs with SuppressWallet only
        // when both calls see the same activity.
        nfcAdapter.disableReaderMode(activity);
        callback.invoke("UnSuppressed");
    }
}
