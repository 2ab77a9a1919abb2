package com.assaabloy.mobilekeys.api.internal.http

/**
 * Client for the endpoint server.
 */
interface ServerClient {

    /**
     * Kind of request; [name] is the HTTP method it is sent with.
     */
    class RequestType private constructor(val name: String) {
        companion object {
            @JvmField val GET = RequestType("GET")
            @JvmField val REDEEM = RequestType("POST")
            @JvmField val ACK = RequestType("POST")
            @JvmField val UPDATE = RequestType("PUT")
        }
    }

    @Throws(StorageException::class)
    fun sendEmpty(path: String, requestType: RequestType, accessToken: String?, additionalHeaders: Map<String, String>): CommandResponse

    @Throws(StorageException::class)
    fun sendBody(path: String, body: String?, requestType: RequestType, accessToken: String?): CommandResponse

    @Throws(StorageException::class)
    fun deferSendEmpty(path: String, requestType: RequestType): () -> CommandResponse

    @Throws(StorageException::class)
    fun send(url: String, contentType: String, body: String?, requestType: RequestType, accessToken: String?, additionalHeaders: Map<String, String>): CommandResponse
}
