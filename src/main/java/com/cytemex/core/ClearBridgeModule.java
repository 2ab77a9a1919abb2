/*
 * Opens a URL in Chrome as a custom tab tied to a session, and tells JavaScript with a
 * CLEAR_CLOSED event when that tab is hidden. The constructor binds to Chrome's custom tabs
 * service asynchronously. Once connected, customTabsSession holds a session carrying
 * customTabsCallback, which turns navigation events into device events. initSdk checks that an
 * activity exists, then openClearView launches the tab, or falls back to a plain view intent when
 * Chrome is missing.
 */
package com.cytemex.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ClearBridgeModule extends ReactContextBaseJavaModule {

    /**
     * Event name sent to JavaScript when the custom tab is hidden.
     */
    private static final String CLEAR_CLOSED = "CLEAR_CLOSED";

    public ClearBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The callback reaches the browser through a session of its custom tabs service.
        CustomTabsClient.bindCustomTabsService(reactContext, "com.android.chrome", new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Until this runs, customTabsSession is null, so a tab opened earlier is built
                // without this session or its callback.
                customTabsSession = client.newSession(customTabsCallback);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Tabs opened after a disconnect are built without a session.
                customTabsSession = null;
            }
        });
    }

    private CustomTabsSession customTabsSession;

    private CustomTabsCallback customTabsCallback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(final int navigationEvent, final Bundle extras) {
            // The custom tab was hidden, treat it as closed
            if (navigationEvent == CustomTabsCallback.TAB_HIDDEN) {
                sendEvent(CLEAR_CLOSED, null);
            }
        }
    };

    private CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();

    @Override
    public String getName() {
        // JavaScript reaches this module as ClearBridge.
        return "ClearBridge";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        customTabsIntent = null;
    }

    @ReactMethod
    public void initSdk(String openUrl, Promise promise) {
        // Launching needs a current activity; without one the promise is rejected.
        if (getCurrentActivity() == null) {
            promise.reject("E_NO_ACTIVITY", "No current activity");
            return;
        }
        openClearView(openUrl);
        // Resolves once the launch call returns, not when the page loads; closing is reported
        // separately through CLEAR_CLOSED.
        promise.resolve("CLEAR interface opened");
    }

    @ReactMethod
    public void closeClearInterface() {
        // Reads the current activity on the UI thread when the runnable runs; if there is none at
        // that moment, nothing happens.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = getCurrentActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        });
    }

    private void openClearView(String url) {
        Uri parsedUrl = Uri.parse(url);
        // A new intent is built on each call from the session as it is now, so a session that
        // connected after construction is used.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(customTabsSession).build();

        // Prefer opening the URL in a Chrome Custom Tab
        customTabsIntent.intent.setPackage("com.android.chrome");
        try {
            // getCurrentActivity is read again here; initSdk checked it just before this call.
            customTabsIntent.launchUrl(getCurrentActivity(), parsedUrl);
        } catch (ActivityNotFoundException e) {
            // Chrome is not available, fall back to a plain view intent
            Intent intent = new Intent(Intent.ACTION_VIEW, parsedUrl);
            // The fallback intent has no session attached, so hiding whatever app opens it never
            // produces CLEAR_CLOSED.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getCurrentActivity().startActivity(intent);
        }
    }

    private void sendEvent(String eventName, Object params) {
        // Events go to JavaScript's device event emitter; CLEAR_CLOSED is sent with null params.
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
