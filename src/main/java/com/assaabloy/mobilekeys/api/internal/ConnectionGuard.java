package com.assaabloy.mobilekeys.api.internal;

/**
 * Lets one reader connection run at a time: a holder acquires it, and only that holder releases it.
 */
public class ConnectionGuard {
    private Object holder;

    public synchronized boolean acquire(Object owner) {
        if (holder != null && holder != owner) {
            return false;
        }
        holder = owner;
        return true;
    }

    public synchronized boolean isHeld(Object owner) {
        return holder == owner;
    }

    public synchronized void release(Object owner) {
        if (holder == owner) {
            holder = null;
        }
    }
}
