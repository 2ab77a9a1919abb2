// Stand-in for AndroidX Browser's custom tabs (not served here): the members this project calls, on
// Android's Intent and Binder. The browser side speaks a plain binder protocol of this stand-in:
// CustomTabsClient.NEW_SESSION_TRANSACTION (data: the session binder; reply: int 1 when accepted) and,
// towards the session binder, CustomTabsSession.NAVIGATION_EVENT_TRANSACTION (data: int event, bundle extras).
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/** A connection to a browser's custom tabs service. */
public class CustomTabsClient {

    public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
    public static final int NEW_SESSION_TRANSACTION = IBinder.FIRST_CALL_TRANSACTION;

    private final IBinder service;

    CustomTabsClient(IBinder service) {
        this.service = service;
    }

    /** Binds to the custom tabs service of the given browser package. */
    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent(ACTION_CUSTOM_TABS_CONNECTION);
        intent.setPackage(packageName);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    /** Opens a session whose navigation events reach the callback; null when the browser refuses. */
    public CustomTabsSession newSession(CustomTabsCallback callback) {
        CustomTabsSession session = new CustomTabsSession(callback);
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeStrongBinder(session.binder);
            if (!service.transact(NEW_SESSION_TRANSACTION, data, reply, 0) || reply.readInt() == 0) {
                return null;
            }
            return session;
        } catch (RemoteException e) {
            return null;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
