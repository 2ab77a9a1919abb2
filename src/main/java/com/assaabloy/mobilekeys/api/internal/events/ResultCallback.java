/*
 * Receives one result object per delivery when a DelayedCallback fires.
 */
package com.assaabloy.mobilekeys.api.internal.events;

public interface ResultCallback<TCallbackObject> {

    void deliver(TCallbackObject result);
}
