// Stand-in for AndroidX Browser's custom tabs (not served here): the members this project calls, on
// Android's Intent and Binder. The browser side speaks a plain binder protocol of this stand-in:
// CustomTabsClient.NEW_SESSION_TRANSACTION (data: the session binder; reply: int 1 when accepted) and,
// towards the session binder, CustomTabsSession.NAVIGATION_EVENT_TRANSACTION (data: int event, bundle extras).
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Hands a bound browser service over as a {@link CustomTabsClient}. */
public abstract class CustomTabsServiceConnection implements ServiceConnection {

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Robolectric connects an unknown service with a null binder; there is no browser then.
        if (service != null) {
            onCustomTabsServiceConnected(name, new CustomTabsClient(service));
        }
    }
}
