package com.assaabloy.mobilekeys.api.analytics.impl.errors

/**
 * A send that failed before a response was read.
 */
class HttpException(message: String?, cause: Throwable?) : Exception(message, cause)
