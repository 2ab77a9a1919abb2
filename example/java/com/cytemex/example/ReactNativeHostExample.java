// Example, not a test: plays the React Native host (and, when asked, the browser and Android's NFC stack)
// around com.cytemex.core.CytemexPackage under Robolectric, and prints what the modules give back.
// Run it as the README says; it asserts nothing.
package com.cytemex.example;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsSession;

import com.assaabloy.mobilekeys.api.hce.HceService;
import com.cytemex.core.CytemexPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Calls are read from the system property {@code calls}, separated by {@code ;}, each
 * {@code Module.method [json, ...]}: the JSON array holds the JavaScript arguments; a Promise or Callback
 * parameter is supplied by the host and prints what it receives. Host calls beside the modules:
 * {@code Hce.apdu ["00A40400..."]} hands a command APDU to the HCE service, {@code Hce.deactivated [0]}
 * ends the NFC link, {@code Browser.tabHidden []} makes the browser report the custom tab hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeHostExample {

    /**
     * Modules from the package keyed by getName; a later module with the same name replaces the
     * earlier one.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Callback binders the fake browser received, in arrival order. A Browser call signals each of
     * them and does nothing while the list is empty.
     */
    private final List<IBinder> browserSessions = new ArrayList<>();
    /**
     * Created on the first Hce call and reused, so every later APDU and deactivation reaches the
     * same service instance.
     */
    private HceService hceService;

    /**
     * The fake browser is registered before any module exists, so a module binding the custom tabs
     * service gets it. The main looper is idled after setup and after each call, so posted work
     * prints before the next call.
     */
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        playBrowser(application);
        ReactApplicationContext context = new ReactApplicationContext(application);
        // Stands in for the JavaScript side: each event a module emits is printed with its name
        // and payload.
        context.registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("event " + name + " " + data));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        for (NativeModule module : new CytemexPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // An unset property yields one empty entry, which is skipped. Entries are trimmed, so
        // spaces around the separator are allowed.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.trim().isEmpty()) {
                run(call.trim());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Splits at the first space into name and JSON arguments, then at the first dot. For example,
     * Hce.deactivated [0] gives module Hce, method deactivated and args [0], and a call with no
     * space gets an empty array.
     */
    private void run(String call) throws Exception {
        int space = call.indexOf(' ');
        String name = space < 0 ? call : call.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : call.substring(space + 1));
        String module = name.substring(0, name.indexOf('.'));
        String method = name.substring(name.indexOf('.') + 1);
        System.out.println("call " + name + " " + args);
        try {
            if (module.equals("Hce")) {
                nfc(method, args);
            } else if (module.equals("Browser")) {
                // The parcel carries an int event code followed by an extras bundle. With
                // FLAG_ONEWAY no reply is read, so the reply parcel is null.
                for (IBinder session : browserSessions) {
                    Parcel data = Parcel.obtain();
                    data.writeInt(CustomTabsCallback.TAB_HIDDEN);
                    data.writeBundle(new Bundle());
                    session.transact(CustomTabsSession.NAVIGATION_EVENT_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
                    data.recycle();
                }
            } else {
                invoke(modules.get(module), method, args);
            }
        } catch (Throwable e) {
            // Reflection wraps what a module method throws in InvocationTargetException, so the
            // cause is printed instead. Catching Throwable lets later calls run after any failure.
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            System.out.println("threw " + cause);
        }
    }

    private void invoke(NativeModule module, String name, JSONArray args) throws Exception {
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                String label = module.getName() + "." + name;
                if (types[i] == Promise.class) {
                    values[i] = new Promise() {
                        @Override
                        public void resolve(Object value) {
                            System.out.println("promise " + label + " resolved " + value);
                        }

                        @Override
                        public void reject(String code, String message) {
                            System.out.println("promise " + label + " rejected " + code + " " + message);
                        }
                    };
                } else if (types[i] == Callback.class) {
                    values[i] = (Callback) out -> System.out.println("callback " + label + " " + java.util.Arrays.toString(out));
                } else {
                    values[i] = javaScriptValue(args.get(next++));
                }
            }
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                System.out.println("returned " + result);
            }
            return;
        }
        System.out.println("no method " + name);
    }

    /**
     * Only JSON objects change: each value becomes a string through optString, so {"n":1} gives n
     * mapped to "1". Arrays, numbers and strings pass through unchanged.
     */
    private static Object javaScriptValue(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.putString(key, object.optString(key));
            }
            return map;
        }
        return json;
    }

    /** Android's NFC stack: command APDUs in, response APDUs out, then deactivation. */
    private void nfc(String method, JSONArray args) throws Exception {
        if (hceService == null) {
            hceService = Robolectric.buildService(HceService.class).create().get();
        }
        if (method.equals("apdu")) {
            // The second argument is the extras bundle, which this host leaves null; a null
            // response prints as "null".
            byte[] response = hceService.processCommandApdu(hex(args.getString(0)), null);
            System.out.println("response " + (response == null ? null : hex(response)));
        } else {
            // Any method name other than apdu is treated as deactivation, with the first argument
            // as the reason.
            hceService.onDeactivated(args.getInt(0));
        }
    }

    /** The browser's custom tabs service: it accepts every session and keeps its binder. */
    private void playBrowser(Application application) {
        // Answers every transaction, whatever its code, by reading one binder from the start of
        // the request, keeping it, and writing 1 to the reply.
        Binder browser = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                browserSessions.add(data.readStrongBinder());
                reply.writeInt(1);
                return true;
            }
        };
        // Robolectric hands this binder only to a bindService whose intent matches this action and
        // package.
        Intent intent = new Intent(CustomTabsClient.ACTION_CUSTOM_TABS_CONNECTION).setPackage("com.android.chrome");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.chrome", "CustomTabsService"), browser);
    }

    /**
     * Takes two hex digits per byte, in either case. An odd final digit is dropped, so "0A4" gives
     * the single byte 0x0A, and a non-hex digit throws NumberFormatException.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Formats each byte as two uppercase digits of its unsigned value, so the bytes 0x90 and 0x00
     * give "9000".
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b));
        }
        return text.toString();
    }
}
