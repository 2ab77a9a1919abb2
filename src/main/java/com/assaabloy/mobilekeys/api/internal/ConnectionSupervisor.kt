package com.assaabloy.mobilekeys.api.internal

import android.os.SystemClock

/**
 * The [ConnectionGuard] as the HCE service uses it: a close can keep every owner from opening the
 * connection again for a back-off time.
 */
class ConnectionSupervisor : ConnectionGuard() {
    private var closedUntil = 0L

    @Synchronized
    override fun acquire(owner: Any): Boolean = SystemClock.elapsedRealtime() >= closedUntil && super.acquire(owner)

    fun openConnection(owner: Any): Boolean = acquire(owner)

    fun isConnected(owner: Any): Boolean = isHeld(owner)

    /**
     * Releases the owner's connection, which no owner can then open for [backOff] milliseconds.
     *
     * @return false if the owner did not hold the connection
     */
    @Synchronized
    fun closeConnection(owner: Any, backOff: Long): Boolean {
        if (!isHeld(owner)) {
            return false
        }
        release(owner)
        closedUntil = SystemClock.elapsedRealtime() + backOff
        return true
    }
}
