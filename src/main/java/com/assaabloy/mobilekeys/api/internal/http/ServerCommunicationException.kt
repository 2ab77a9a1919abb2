package com.assaabloy.mobilekeys.api.internal.http

/**
 * The server could not be reached.
 */
class ServerCommunicationException : Exception()
