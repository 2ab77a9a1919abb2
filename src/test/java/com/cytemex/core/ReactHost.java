/*
 * Stands in for the React Native host. It builds a ReactApplicationContext over the Robolectric
 * application, routes device events into two lists and optionally resumes an activity as the
 * current one. It then creates CytemexPackage's modules, keyed by name. Tests fetch modules
 * through module, pass recording promises, and call idle to run work queued on the main looper.
 */
package com.cytemex.core;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: plays the React Native host around CytemexPackage and records every event. */
final class ReactHost {

    final Application application = RuntimeEnvironment.getApplication();
    final ReactApplicationContext context = new ReactApplicationContext(application);
    /**
     * events and eventData grow together, so index i of each list holds the name and payload of
     * one emitted event.
     */
    final List<String> events = new ArrayList<>();
    final List<Object> eventData = new ArrayList<>();
    final Map<String, NativeModule> modules = new HashMap<>();
    Activity activity;

    ReactHost(boolean withActivity) {
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            events.add(name);
            eventData.add(data);
        });
        if (withActivity) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            // setup drives the activity through its start-up lifecycle, and onHostResume then
            // makes it the context's current activity, which the modules see.
            context.onHostResume(activity);
        }
        // A second module with the same name would replace the first in the map.
        for (NativeModule module : new CytemexPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        // Runs main-looper work queued while the modules were created, so each test starts from a
        // settled state.
        idle();
    }

    @SuppressWarnings("unchecked")
    <T> T module(String name) {
        // The cast is unchecked: an unknown name gives null, and a wrong target type fails where
        // the result is assigned.
        return (T) modules.get(name);
    }

    // Records what a module resolves, or the code it rejects with.
    static Promise recording(List<Object> answers) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                answers.add(value);
            }

            @Override
            public void reject(String code, String message) {
                // Only the code is kept, so a test can compare resolved values and rejection codes
                // in one list.
                answers.add(code);
            }
        };
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
