// Stand-in for AndroidX Browser's custom tabs (not served here): the members this project calls, on
// Android's Intent and Binder. The browser side speaks a plain binder protocol of this stand-in:
// CustomTabsClient.NEW_SESSION_TRANSACTION (data: the session binder; reply: int 1 when accepted) and,
// towards the session binder, CustomTabsSession.NAVIGATION_EVENT_TRANSACTION (data: int event, bundle extras).
package androidx.browser.customtabs;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

/** A session with the browser: its binder hands the browser's navigation events to the callback. */
public final class CustomTabsSession {

    public static final int NAVIGATION_EVENT_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;

    final IBinder binder;

    CustomTabsSession(final CustomTabsCallback callback) {
        binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (code != NAVIGATION_EVENT_TRANSACTION) {
                    return false;
                }
                callback.onNavigationEvent(data.readInt(), data.readBundle(getClass().getClassLoader()));
                return true;
            }
        };
    }
}
