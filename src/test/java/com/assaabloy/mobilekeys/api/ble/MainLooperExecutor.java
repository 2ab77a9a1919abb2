/*
 * Each TaskExecutor call maps onto one Handler bound to the main looper. postDelayed and cancel
 * first remove pending runs of the same runnable; cancel then queues it at the front, so it runs
 * at the next idle.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor;

/** Test helper: runs the SDK's tasks on the main looper, which the tests idle by hand. */
final class MainLooperExecutor implements TaskExecutor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable task) {
        handler.post(task);
    }

    @Override
    public boolean isIdle() {
        // True when the main looper's queue has nothing ready to run.
        return Looper.getMainLooper().getQueue().isIdle();
    }

    @Override
    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    @Override
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        // Removing first makes a repeated postDelayed of one runnable reschedule it rather than
        // queue a second run.
        handler.removeCallbacks(runnable);
        return handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public boolean removeCallback(Runnable runnable) {
        handler.removeCallbacks(runnable);
        // Reports true whether or not anything was pending.
        return true;
    }

    @Override
    public boolean cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
        return handler.postAtFrontOfQueue(runnable);
    }
}
