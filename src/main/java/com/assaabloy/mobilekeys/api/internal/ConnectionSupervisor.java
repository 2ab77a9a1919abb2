package com.assaabloy.mobilekeys.api.internal;

import android.os.SystemClock;

/**
 * The one {@link ConnectionGuard} of the SDK: a connection is opened by one owner at a time, and a
 * close can hold it back from every owner for a back-off time.
 */
public class ConnectionSupervisor implements ConnectionGuard {

    private Object owner;
    private long closedUntil;

    public synchronized boolean openConnection(Object owner) {
        if (this.owner != null || SystemClock.elapsedRealtime() < closedUntil) {
            return false;
        }
        this.owner = owner;
        return true;
    }

    /**
     * Closes the owner's connection; no owner can open one again before backOff milliseconds pass.
     *
     * @return false if the owner held no connection
     */
    public synchronized boolean closeConnection(Object owner, long backOff) {
        if (!isConnected(owner)) {
            return false;
        }
        this.owner = null;
        closedUntil = SystemClock.elapsedRealtime() + backOff;
        return true;
    }

    public synchronized boolean isConnected(Object owner) {
        return owner != null && this.owner == owner;
    }

    @Override
    public boolean acquire(Object owner) {
        return openConnection(owner);
    }

    @Override
    public void release(Object owner) {
        closeConnection(owner, 0);
    }

    @Override
    public boolean isHeld(Object owner) {
        return isConnected(owner);
    }
}
