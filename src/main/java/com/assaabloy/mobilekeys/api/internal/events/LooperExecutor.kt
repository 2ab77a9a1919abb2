package com.assaabloy.mobilekeys.api.internal.events

import android.os.Handler
import android.os.HandlerThread
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor

/**
 * A task queue that runs its tasks on its own looper thread; as a task executor it runs them one after
 * another until [quit].
 */
internal class LooperExecutor private constructor(private val thread: HandlerThread) : HandlerTaskQueue(), TaskExecutor {

    init {
        handler = Handler(thread.looper)
    }

    override fun execute(task: Runnable) {
        post(task)
    }

    override fun isIdle(): Boolean = thread.looper.queue.isIdle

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
