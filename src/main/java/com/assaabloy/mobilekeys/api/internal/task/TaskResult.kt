package com.assaabloy.mobilekeys.api.internal.task

internal class TaskResult {
    /**
     * Result of a task run: whether it completed and what the operation returned.
     */
    class Outcome(val completed: Boolean, val result: OperationResult)
}
