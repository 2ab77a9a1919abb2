package com.assaabloy.mobilekeys.api.internal.http

/**
 * The server client with its default timeouts and no pinned environments.
 */
class DefaultServerClient(@Suppress("UNUSED_PARAMETER") marker: Byte) : OkHttpApiClient()
