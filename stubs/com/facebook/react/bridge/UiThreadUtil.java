// Stand-in for the React Native host (not served here): only the members that this project's modules call, and what the host needs to play its part.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

/** Runs work on Android's main thread. */
public final class UiThreadUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UiThreadUtil() {
    }

    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
