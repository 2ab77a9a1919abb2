package com.assaabloy.mobilekeys.api.internal.task

/**
 * What a [Redeemer] returns when it has run.
 */
interface OperationResult
