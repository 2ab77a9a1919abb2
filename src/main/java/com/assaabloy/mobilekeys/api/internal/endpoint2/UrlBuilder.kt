package com.assaabloy.mobilekeys.api.internal.endpoint2

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Builds the server URLs of the endpoint operations from the environment's or the endpoint's URL.
 */
object UrlBuilder {

    /** Where an invitation code is redeemed: the environment's URL. */
    @JvmStatic
    fun buildRedeemUrl(url: String): String = url.toHttpUrl().toString()

    /** Where the properties of the endpoint with the Seos id are updated. */
    @JvmStatic
    fun propertiesUrl(url: String, seosId: String): String =
        url.toHttpUrl().newBuilder().addPathSegment(seosId).build().toString()

    /** Routes by [first] + [second]; 0 builds where the setup command with the id in args[1] is acknowledged. */
    @JvmStatic
    fun dispatch(args: Array<Any?>, first: Int, second: Int, seed: Int): Any? {
        require(first + second == 0) { "no route " + (first + second) }
        return (args[0] as String).toHttpUrl().newBuilder().addPathSegment(args[1] as String).build().toString()
    }
}
