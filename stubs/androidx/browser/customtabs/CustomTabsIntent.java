// Stand-in for AndroidX Browser's custom tabs (not served here): the members this project calls, on
// Android's Intent and Binder. The browser side speaks a plain binder protocol of this stand-in:
// CustomTabsClient.NEW_SESSION_TRANSACTION (data: the session binder; reply: int 1 when accepted) and,
// towards the session binder, CustomTabsSession.NAVIGATION_EVENT_TRANSACTION (data: int event, bundle extras).
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/** A view intent that asks the browser for a custom tab, tied to a session when there is one. */
public final class CustomTabsIntent {

    public static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";

    public final Intent intent;

    CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {

        private final Intent intent = new Intent(Intent.ACTION_VIEW);

        public Builder() {
            this(null);
        }

        public Builder(CustomTabsSession session) {
            Bundle extras = new Bundle();
            extras.putBinder(EXTRA_SESSION, session == null ? null : session.binder);
            intent.putExtras(extras);
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent);
        }
    }
}
