// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The application context that modules get, with the activity in front and the JavaScript modules
 * (such as the event emitter) that the host registers.
 */
public class ReactApplicationContext extends ContextWrapper {

    private final Map<Class<?>, Object> jsModules = new HashMap<>();
    private Activity currentActivity;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /** The host registers the JavaScript side of a module interface. */
    public <T> void registerJSModule(Class<T> type, T module) {
        jsModules.put(type, module);
    }

    public <T> T getJSModule(Class<T> type) {
        return type.cast(jsModules.get(type));
    }

    /** The host tells the context which activity is in front. */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
