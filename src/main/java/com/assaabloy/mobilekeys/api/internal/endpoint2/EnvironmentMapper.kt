package com.assaabloy.mobilekeys.api.internal.endpoint2

import com.assaabloy.mobilekeys.api.tsm.Environment

/**
 * Finds the known environment that a code names.
 */
object EnvironmentMapper {

    /** The known environment with the code, or [Environment.NONE]. */
    @JvmStatic
    fun fromCode(code: Int): Environment =
        listOf(Environment.PROD, Environment.INTEGRATION).firstOrNull { it.code() == code } ?: Environment.NONE

    /** The known environment at the server URL, or [Environment.NONE]. */
    @JvmStatic
    fun fromServer(server: String?): Environment =
        listOf(Environment.PROD, Environment.INTEGRATION).firstOrNull { it.url() == server } ?: Environment.NONE
}
