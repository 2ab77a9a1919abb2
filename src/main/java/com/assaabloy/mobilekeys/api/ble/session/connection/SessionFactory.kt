/*
 * Keeps the app context so that callers supply only what each session needs. Every createSession
 * call builds a new GattSession from the given service codes, listener, executor and policy.
 */
package com.assaabloy.mobilekeys.api.ble.session.connection

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.gatt.callback.GattSession
import com.assaabloy.mobilekeys.api.ble.session.LockServiceCodes
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor

/**
 * Makes the GATT session that connects a reader.
 */
class SessionFactory(private val context: Context) {
    fun createSession(lockServiceCodes: LockServiceCodes, listener: SessionListener, executor: TaskExecutor,
                      policy: SessionPolicy): Session =
        GattSession(context, lockServiceCodes, listener, executor, policy)
}
