package com.assaabloy.mobilekeys.api.internal.events

import android.os.Handler
import android.os.HandlerThread

/**
 * A task queue that runs its tasks on its own looper thread.
 */
internal class LooperExecutor private constructor(private val thread: HandlerThread) : HandlerTaskQueue() {

    init {
        handler = Handler(thread.looper)
    }

    fun quit() {
        thread.quitSafely()
    }

    companion object {
        @JvmStatic
        fun create(name: String): LooperExecutor {
            val thread = HandlerThread(name)
            thread.start()
            return LooperExecutor(thread)
        }
    }
}
