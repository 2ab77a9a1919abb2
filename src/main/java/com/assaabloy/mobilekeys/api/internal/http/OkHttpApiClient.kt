/*
 * Sends HTTP requests through OkHttp and returns each status code and body as a CommandResponse.
 * Every public send variant funnels into sendRequest, which logs the request, builds a call in
 * buildCall, executes it synchronously and passes the response to parseResponse. Any exception on
 * that path is rethrown as a StorageException. One OkHttpClient, configured once in init, is
 * shared by all calls, so cookies saved from one response go out with later requests to the same
 * host. Request and response bodies are filtered before they reach the log.
 */
package com.assaabloy.mobilekeys.api.internal.http

import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.bouncycastle.util.encoders.Base64
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * Timeouts are in milliseconds. A null environment list turns certificate pinning off entirely.
 */
open class OkHttpApiClient(
    environments: List<Environment>? = null,
    connectTimeout: Int = 6000,
    readTimeout: Int = 15000,
    writeTimeout: Int = 5000
) : ServerClient {

    /**
     * Cookies are kept only in memory, keyed by host alone, so they ignore path and domain scoping
     * and are gone once this client is dropped.
     */
    class MemoryCookieJar : CookieJar {
        private val cookieStore: HashMap<String, List<Cookie>> = HashMap()

        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Each response replaces the stored list for its host instead of merging with it.
            cookieStore[url.host] = cookies
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // A host that has never set cookies gets an empty list.
            return cookieStore[url.host] ?: ArrayList()
        }
    }

    private val logger: Log4KeysLogger = Log4KeysLogger.getLogger(OkHttpApiClient::class.java)
    private val cookieJar: MemoryCookieJar = MemoryCookieJar()
    private val httpClient: OkHttpClient

    init {
        // This is the only connection spec. It leaves out cleartext, so plain http URLs fail and
        // the failure surfaces as a StorageException.
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeout.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .cookieJar(cookieJar)
        builder.connectionSpecs(listOf(spec))
        // Pin each environment's host to its public key
        if (environments != null) {
            // Pinning applies only to the listed hosts. Requests to any other host are not pinned.
            val pinnerBuilder = CertificatePinner.Builder()
            for (environment in environments) {
                pinnerBuilder.add(environment.host(), environment.publicKey())
            }
            builder.certificatePinner(pinnerBuilder.build())
        }
        httpClient = builder.build()
    }

    @Throws(StorageException::class)
    final override fun sendEmpty(path: String, requestType: ServerClient.RequestType, accessToken: String?, additionalHeaders: Map<String, String>): CommandResponse = sendRequest(path, "", null, requestType, accessToken, additionalHeaders)

    @Throws(StorageException::class)
    fun sendEmptyRequest(path: String, requestType: ServerClient.RequestType, accessToken: String?): CommandResponse {
        return sendRequest(path, "", null, requestType, accessToken, emptyMap())
    }

    @Throws(StorageException::class)
    final override fun sendBody(path: String, body: String?, requestType: ServerClient.RequestType, accessToken: String?): CommandResponse {
        return sendRequest(path, "", body, requestType, accessToken, emptyMap())
    }

    @Throws(StorageException::class)
    final override fun deferSendEmpty(path: String, requestType: ServerClient.RequestType): () -> CommandResponse {
        // Nothing is sent until the returned lambda runs, and any StorageException is thrown at
        // that point. No access token is attached.
        return { sendEmptyRequest(path, requestType, null) }
    }

    @Throws(StorageException::class)
    final override fun send(url: String, contentType: String, body: String?, requestType: ServerClient.RequestType, accessToken: String?, additionalHeaders: Map<String, String>): CommandResponse {
        return sendRequest(url, contentType, body, requestType, accessToken, additionalHeaders)
    }

    /**
     * Logs the request, then builds, executes and parses it; any failure is wrapped in a StorageException.
     */
    private fun sendRequest(
        path: String,
        contentType: String,
        data: String?,
        requestType: ServerClient.RequestType,
        accessToken: String?,
        additionalHeaders: Map<String, String>
    ): CommandResponse {
        logRequest(path, data, requestType)
        return try {
            // The path must be an absolute URL. A malformed one throws here and is wrapped below
            // like any other failure.
            val url = URL(path)
            val response = buildCall(
                requestType,
                url,
                contentType,
                data,
                accessToken,
                additionalHeaders
            ).execute()
            parseResponse(response, url)
        } catch (e: Exception) {
            logger.warn("", e)
            // This also wraps the StorageException that parseResponse raises for 503.
            throw StorageException(e.message, e)
        }
    }

    private fun buildCall(
        requestType: ServerClient.RequestType,
        url: URL,
        contentType: String,
        data: String?,
        accessToken: String?,
        additionalHeaders: Map<String, String>
    ): Call {
        // The content type is sent twice under the same header name.
        val builder = Request.Builder().url(url)
            .addHeader("", contentType)
            .addHeader("", contentType)
        additionalHeaders.forEach { (name, value) ->
            builder.addHeader(name, value)
        }
        // GET never carries a body. For other methods, non-empty data with an empty content type
        // uses jsonMediaType. Otherwise the given type is parsed and becomes null if it is
        // unparseable. OkHttp requires a body for POST, PUT and PATCH, so null data with those
        // methods makes method() throw.
        val body: RequestBody? = if (requestType != ServerClient.RequestType.GET && data != null) {
            if (data.isNotEmpty() && contentType == "") {
                data.toRequestBody(jsonMediaType)
            } else {
                data.toRequestBody(contentType.toMediaTypeOrNull())
            }
        } else null
        builder.method(requestType.name, body)
        // An access token takes precedence. Basic credentials from the URL are added only when
        // there is no token and no extra headers.
        when {
            accessToken != null -> addAccessToken(builder, accessToken)
            url.userInfo != null && additionalHeaders.isEmpty() ->
                addAuthorizationHeader(builder, url.userInfo)
        }
        return httpClient.newCall(builder.build())
    }

    /* ───────────────────────── helper: parse response ───────────────────────── */

    @Throws(IOException::class, StorageException::class)
    private fun parseResponse(
        response: Response,
        url: URL
    ): CommandResponse {
        val code = response.code
        // Reading the body consumes and closes it, so it can be read only once.
        val json = response.body?.string()
        logResponse(url, code, json)
        // Only 503 becomes an exception, and only after it has been logged. Other error codes are
        // returned to the caller.
        if (code == httpServiceUnavailable) throw StorageException("")
        return CommandResponse(code, json)
    }

    /* ───────────────────────────── header helpers ───────────────────────────── */

    private fun addAccessToken(
        builder: Request.Builder,
        accessToken: String
    ) {
        logger.debug("")
        builder.addHeader("", accessToken)
    }

    private fun addAuthorizationHeader(
        builder: Request.Builder,
        userInfo: String
    ) {
        logger.debug("")
        // The URL user info, for example "user:secret", is Base64-encoded as a basic credential.
        val encoded = Base64.encode(userInfo.toByteArray(charset))
        builder.addHeader("", "" + String(encoded, charset))
    }

    /* ───────────────────────────── logging helpers ──────────────────────────── */

    private fun logRequest(path: String, body: String?, requestType: ServerClient.RequestType) {
        logger.debug(
            "",
            requestType.name,
            path,
            redactSensitive(body)
        )
    }

    private fun logResponse(url: URL, code: Int, json: String?) {
        // Bodies containing the marker are left out of the log
        val loggedJson = json?.takeUnless { it.contains("") }
        when (code) {
            // These success codes are logged at debug level. Any other code, including other 2xx
            // codes, is logged as a warning.
            200, 201, 202, 204 ->
                logger.debug("", code, url.toString(), loggedJson)
            else ->
                logger.warn("", url.toString(), code, loggedJson)
        }
    }

    companion object {
        private const val httpServiceUnavailable: Int = 503
        private val charset: Charset = Charset.forName("")
        private val jsonMediaType: MediaType? = "".toMediaTypeOrNull()

        // Strips the access token and push id from the payload before the body is logged
        private fun redactSensitive(input: String?): String? {
            if (input == null) return null
            // This quick check ignores case, but removal below matches the keys exactly. A body
            // that mentions a key only in different case is therefore logged as it is after a
            // round trip through Gson.
            if (
                !input.contains(EndpointApiProperty.ACCESS_TOKEN.toString(), true) &&
                !input.contains(EndpointApiProperty.PUSH_ID.toString(), true)
            ) return input

            return try {
                // A body that is not a JSON object, for example an array, throws here.
                val root = Gson().fromJson(input, JsonElement::class.java).asJsonObject
                val payload = root[""]
                removeSecretsFrom(payload?.asJsonObject)
                root.toString()
            } catch (_: Exception) { null }
        }

        private fun removeSecretsFrom(obj: JsonObject?) {
            // Only the nested payload object is cleaned, so matching keys at the root level stay
            // in. Removing an absent key or passing null does nothing.
            obj?.remove(EndpointApiProperty.ACCESS_TOKEN.toString())
            obj?.remove(EndpointApiProperty.PUSH_ID.toString())
        }
    }

}
