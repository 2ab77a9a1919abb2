package com.assaabloy.mobilekeys.api.analytics.http

/**
 * What a send gives back: the response's status code and its body, if it had one.
 */
class Event(val statusCode: Int, val content: String?)
