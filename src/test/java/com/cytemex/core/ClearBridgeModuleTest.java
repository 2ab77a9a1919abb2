/*
 * Drives the ClearBridge React module under Robolectric. initSdk opens a URL as a custom tab bound
 * to a browser session, or as a plain view intent when no browser service answers. The session's
 * tab-hidden event comes back as a CLEAR_CLOSED event. A fake browser service records each session
 * binder it is handed, so the test can later send navigation events into that binder as the
 * browser would. closeClearInterface is checked both with and without a resumed activity.
 */
package com.cytemex.core;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClearBridgeModuleTest {

    private static final String CHROME = "com.android.chrome";

    /**
     * Holds session binders in the order the browser service received them; index 0 is the session
     * of the first initSdk.
     */
    private final List<IBinder> browserSessions = new ArrayList<>();

    /** The browser's custom tabs service accepts each session and keeps its binder. */
    private void installBrowserService() {
        // Any transaction counts as a new-session request. It reads the session binder from the
        // data and answers 1, which the client takes as accepted; a 0 would make newSession return
        // null.
        Binder browser = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                browserSessions.add(data.readStrongBinder());
                reply.writeInt(1);
                return true;
            }
        };
        // Robolectric then hands this binder to bindService calls for the custom tabs action in
        // the CHROME package, so the module finds a browser service there.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsClient.ACTION_CUSTOM_TABS_CONNECTION).setPackage(CHROME),
                new ComponentName(CHROME, "CustomTabsService"), browser);
    }

    private static void installViewer(String packageName) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName(packageName, "Viewer");
        packageManager.addActivityIfNotPresent(viewer);
        // ACTION_VIEW with the DEFAULT category and the https scheme lets the viewer resolve
        // implicit https view intents; without DEFAULT, an implicit startActivity would not match
        // it.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void initSdkOpensCustomTabAndHiddenTabSendsClearClosed() throws Exception {
        installBrowserService();
        ReactHost host = new ReactHost(true);
        ClearBridgeModule module = host.module("ClearBridge");
        List<Object> resolved = new ArrayList<>();

        module.initSdk("https://example.org/clear", ReactHost.recording(resolved));

        assertEquals("CLEAR interface opened", resolved.get(0));
        Intent tab = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(CHROME, tab.getPackage());
        assertEquals("https://example.org/clear", tab.getDataString());
        // The tab intent carries the very binder the browser received, which ties the tab to that
        // session.
        assertSame(browserSessions.get(0), tab.getExtras().getBinder(CustomTabsIntent.EXTRA_SESSION));

        Parcel data = Parcel.obtain();
        data.writeInt(CustomTabsCallback.TAB_HIDDEN);
        data.writeBundle(new Bundle());
        // The parcel follows the session protocol of an int event then a bundle, and a one-way
        // call needs no reply parcel.
        browserSessions.get(0).transact(CustomTabsSession.NAVIGATION_EVENT_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        assertEquals(List.of("CLEAR_CLOSED"), host.events);
    }

    @Test
    public void initSdkFallsBackToViewIntentWithoutChrome() {
        // With activity checks on, starting an intent that no activity resolves throws.
        // installViewer must therefore supply an https viewer for the fallback to succeed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installViewer("org.example.browser");
        ReactHost host = new ReactHost(true);
        ClearBridgeModule module = host.module("ClearBridge");

        module.initSdk("https://example.org/clear", ReactHost.recording(new ArrayList<>()));

        // No browser service is installed, so the client never connects and the module starts an
        // implicit intent instead.
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertNull(view.getPackage());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void closeClearInterfaceFinishesCurrentActivityOnly() {
        ReactHost host = new ReactHost(true);
        ((ClearBridgeModule) host.module("ClearBridge")).closeClearInterface();
        // idle runs whatever the call queued on the main looper before the finishing state is
        // checked.
        host.idle();
        assertTrue(host.activity.isFinishing());

        // Without a current activity there is nothing to finish; this part passes as long as the
        // call and idle do not throw.
        ReactHost noActivity = new ReactHost(false);
        ((ClearBridgeModule) noActivity.module("ClearBridge")).closeClearInterface();
        noActivity.idle();
    }
}
