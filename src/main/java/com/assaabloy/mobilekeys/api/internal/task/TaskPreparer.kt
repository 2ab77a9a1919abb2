package com.assaabloy.mobilekeys.api.internal.task

/**
 * Work done before a task runs.
 */
internal fun interface TaskPreparer {
    fun prepare()
}
