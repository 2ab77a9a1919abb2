package com.assaabloy.mobilekeys.api.internal.events

import android.os.Handler
import android.os.HandlerThread
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor

/**
 * A task queue with a thread of its own: tasks run one after another on the thread's looper until
 * [quit].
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
        fun create(name: String): LooperExecutor = LooperExecutor(HandlerThread(name).apply { start() })
    }
}

/** The task queue that the handler queue's log names: the looper executor. */
internal typealias TaskQueue = LooperExecutor
