/*
 * Wraps a ResultCallback in a Runnable that a Scheduler runs later, delivering whatever is in the
 * public result field at run time. run delivers only while scheduled is true, so code that posts
 * it must set that flag, and it can clear the flag to suppress a pending delivery. A repeating
 * instance reposts itself with the same delay after each delivery; a one-shot instance clears the
 * flag instead.
 */
package com.assaabloy.mobilekeys.api.internal.events;

/**
 * A wrapper class for delayed and / or periodic callbacks.
 *
 * @param <TCallbackObject> the type of message object to pass to delivery
 */
public final class DelayedCallback<TCallbackObject> implements Runnable {

    public final Scheduler scheduler;
    public final long delay;
    private final ResultCallback<TCallbackObject> callback;
    private final boolean repeating;
    public TCallbackObject result;
    public boolean scheduled;

    public DelayedCallback(Scheduler scheduler,
                           ResultCallback<TCallbackObject> callback,
                           long delay) {

        this(scheduler, callback, delay, false);
    }

    public DelayedCallback(Scheduler scheduler,
                           ResultCallback<TCallbackObject> callback,
                           long delay,
                           boolean repeating) {

        this.scheduler = scheduler;
        this.delay = delay;
        this.callback = callback;
        this.repeating = repeating;
        scheduled = false;
    }

    @Override
    public final void run() {

        if (scheduled) {
            callback.deliver(result);

            if (repeating) {
                // Reposting happens after deliver returns, so the gap between deliveries is the
                // delay plus however long the delivery took.
                scheduler.postDelayed(this, delay);
                scheduled = true;

            } else {
                scheduled = false;
            }
        }
    }
}
