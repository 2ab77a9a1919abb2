// Stand-in for AndroidX Browser's custom tabs (not served here): the members this project calls, on
// Android's Intent and Binder. The browser side speaks a plain binder protocol of this stand-in:
// CustomTabsClient.NEW_SESSION_TRANSACTION (data: the session binder; reply: int 1 when accepted) and,
// towards the session binder, CustomTabsSession.NAVIGATION_EVENT_TRANSACTION (data: int event, bundle extras).
package androidx.browser.customtabs;

import android.os.Bundle;

/** Receives what the browser reports about a custom tab of a session. */
public class CustomTabsCallback {

    /** The tab was hidden. */
    public static final int TAB_HIDDEN = 6;

    public void onNavigationEvent(int navigationEvent, Bundle extras) {
    }
}
