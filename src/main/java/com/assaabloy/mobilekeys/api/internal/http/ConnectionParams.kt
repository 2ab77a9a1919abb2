package com.assaabloy.mobilekeys.api.internal.http

/**
 * The server client with its default timeouts and no pinned environments.
 */
class ConnectionParams(@Suppress("UNUSED_PARAMETER") marker: Byte) : OkHttpApiClient()
