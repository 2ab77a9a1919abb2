package com.assaabloy.mobilekeys.api.internal.http

/**
 * Status code and body of a server response.
 */
class CommandResponse(@JvmField val statusCode: Int, @JvmField val body: String?)
