/*
 * Posts runnables now or after a delay in milliseconds and withdraws them, each call reporting
 * success as a boolean.
 */
package com.assaabloy.mobilekeys.api.internal.events;

public interface Scheduler {

    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delayMillis);

    boolean removeCallback(Runnable runnable);

    boolean cancel(Runnable runnable);
}
