package com.assaabloy.mobilekeys.api.internal.task

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.internal.util.ApiException

/**
 * The outcome of an operation for the [MobileKeysCallback] that waits for it: completed, or failed with [error].
 */
class CallbackResult @JvmOverloads constructor(
    private val callback: MobileKeysCallback,
    private val error: ApiException? = null
) : OperationResult {

    /** Hands the outcome to the callback; an error code is kept where the public codes have its name. */
    fun deliver() {
        if (error == null) {
            callback.handleMobileKeysTransactionCompleted()
            return
        }
        val code = MobileKeysApiErrorCode.values().firstOrNull { it.name == error.errorCode?.name }
            ?: MobileKeysApiErrorCode.INTERNAL_ERROR
        callback.handleMobileKeysTransactionFailed(MobileKeysException(error.message, code, error, null))
    }
}
