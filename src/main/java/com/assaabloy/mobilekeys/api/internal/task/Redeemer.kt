package com.assaabloy.mobilekeys.api.internal.task

/**
 * A server operation run by a [CallableTask].
 */
fun interface Redeemer {
    fun redeem(): OperationResult
}
