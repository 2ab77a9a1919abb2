package com.assaabloy.mobilekeys.api.internal

/**
 * Lets one reader connection run at a time: a holder acquires it, and only that holder releases it.
 */
class ConnectionGuard {
    private var holder: Any? = null

    @Synchronized
    fun acquire(owner: Any): Boolean {
        if (holder != null && holder !== owner) {
            return false
        }
        holder = owner
        return true
    }

    @Synchronized
    fun isHeld(owner: Any): Boolean = holder === owner

    @Synchronized
    fun release(owner: Any?) {
        if (holder === owner) {
            holder = null
        }
    }
}
