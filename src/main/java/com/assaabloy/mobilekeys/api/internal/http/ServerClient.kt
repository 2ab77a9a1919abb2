package com.assaabloy.mobilekeys.api.internal.http

/**
 * Client for the endpoint server.
 */
interface ServerClient {

    /**
     * Kind of request; its name is the HTTP method it is sent with.
     */
    enum class RequestType {
        GET,
        ACK,
        REDEEM,
        UPDATE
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
