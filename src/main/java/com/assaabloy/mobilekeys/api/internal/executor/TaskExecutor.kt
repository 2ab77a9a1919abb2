package com.assaabloy.mobilekeys.api.internal.executor

import com.assaabloy.mobilekeys.api.internal.events.Scheduler

/**
 * A scheduler that runs tasks one after another on its own thread.
 */
interface TaskExecutor : Scheduler {
    fun execute(task: Runnable)

    /** True when no task is waiting. */
    fun isIdle(): Boolean
}
