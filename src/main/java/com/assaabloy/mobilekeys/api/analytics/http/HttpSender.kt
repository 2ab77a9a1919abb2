/*
 * Sends analytics HTTP requests through OkHttp and turns each response into an Event holding its
 * status code and body text. Each instance gets its logger from a method found by reflection and
 * builds one client with fixed timeouts and a single TLS connection spec. send parses the URL,
 * buildRequest adds two fixed headers, the caller's headers and a body for non-GET methods, the
 * Call runs synchronously, and readResponse reads the response and hands it to logResponse. Header
 * names and log formats come from decode, which rebuilds strings from companion-level tables, and
 * companion counters are static state shared by every instance.
 */
package com.assaabloy.mobilekeys.api.analytics.http

import android.graphics.Color
import android.graphics.ImageFormat
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.analytics.impl.errors.HttpException
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.selvarel.stream.Header
import java.io.IOException
import java.lang.reflect.Method
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

/**
 * Both public constructors chain down to this private one, so the init block below runs once per
 * instance whichever constructor is used.
 */
class HttpSender private constructor(marker: Byte) : EventType {
    /**
     * Assigned once in init from the reflectively resolved factory; used for debug and warning
     * output in send and logResponse.
     */
    private val logger: Log4KeysLogger
    /**
     * Built once per instance and reused for every request, so all calls share its pool, timeouts
     * and TLS settings.
     */
    private val httpClient: OkHttpClient

    constructor(marker: Char) : this(0.toByte())

    constructor() : this('\u0000')

    init {
        // The logger factory is resolved reflectively and cached
        logger = try {
            // The resolved Method is stored in ReflectionCache under this fixed key, so the lookup
            // below runs only while the key is absent.
            var method: Any? = ReflectionCache.cache.get(-697036319)
            if (method == null) {
                val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                val cpuTime = android.os.Process.getElapsedCpuTime()
                // The lookup arguments come from arithmetic on platform calls; the returned object
                // is cast to Class and its method taking one Class parameter is fetched.
                method = (ReflectionCache.lookup(
                        752 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1),
                        (1 - java.lang.Long.signum(cpuTime)).toChar(),
                        (ViewConfiguration.getPressedStateDuration() shr 16) + 43) as Class<*>)
                        .getMethod("", Class::class.java)
                ReflectionCache.cache.put(-697036319, method)
            }
            (method as Method).invoke(null, HttpSender::class.java) as Log4KeysLogger
        } catch (e: Throwable) {
            // Reflection wraps errors thrown by the target in InvocationTargetException;
            // rethrowing the cause surfaces the original error instead.
            throw e.cause ?: e
        }
        // This copy of MODERN_TLS is the only spec passed to the builder, so the client offers no
        // cleartext spec and OkHttp refuses plain http URLs.
        val specs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()
        // Connect and write time out after 10 s and reads after 20 s; redirects are followed,
        // including between http and https, and failed connections are retried.
        val builder = OkHttpClient.Builder()
                .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                .readTimeout(20000L, TimeUnit.MILLISECONDS)
                .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
        builder.connectionSpecs(listOf(specs))
        httpClient = builder.build()
    }

    /**
     * Logs the method and URL first. Any Exception from URL parsing, request building, execution
     * or response reading is wrapped in HttpException with the original as cause; for example, a
     * malformed URL gives a MalformedURLException wrapped this way.
     */
    override fun send(url: String, body: String?, method: EventType.EventCategory, headers: Map<String, String>): Event {
        logger.debug(decode((TextUtils.lastIndexOf("", '0', 0) + 87).toByte(), -16777198 - Color.rgb(0, 0, 0)), method.name, url)
        val result = try {
            val requestUrl = URL(url)
            val request = buildRequest(method, requestUrl, body, headers)
            // execute blocks the calling thread until the response arrives or a timeout fires, so
            // send must not be called where blocking is not allowed.
            val response = request.execute()
            readResponse(response, requestUrl)
        } catch (e: Exception) {
            throw HttpException(e.message, e)
        }
        cursorA = (cursorB + 21) % 128
        return result
    }

    /**
     * Returns an unexecuted Call; send executes it. Two fixed headers are added first, then each
     * caller header is added with addHeader, which appends rather than replaces, so a caller key
     * equal to a fixed name yields two values.
     */
    private fun buildRequest(method: EventType.EventCategory, url: URL, body: String?, headers: Map<String, String>): Call {
        val builder = Request.Builder().url(url).addHeader(
                decode((62 - (ViewConfiguration.getFadingEdgeLength() shr 16)).toByte(), 11 - MotionEvent.axisFromString("")),
                decode((47 - TextUtils.getTrimmedLength("")).toByte(), 16 - View.getDefaultSize(0, 0)))

        builder.addHeader(
                decode((TextUtils.getCapsMode("", 0, 0) + 49).toByte(), TextUtils.indexOf("", '0', 0, 0) + 7),
                decode((47 - (ViewConfiguration.getScrollBarSize() shr 8)).toByte(), View.resolveSize(0, 0) + 16))

        // Headers are added in the map's iteration order.
        for ((key, value) in headers) {
            builder.addHeader(key, value)
        }

        var requestBody: RequestBody? = null

        // GET keeps a null body, because OkHttp rejects a body on GET. Every other method gets a
        // non-null body, because OkHttp requires one for methods such as POST and PUT.
        if (method != EventType.EventCategory.GET) {
            val current = cursorA
            val step = current + 55
            cursorB = step % 128
            if (step % 2 == 0) {
                throw NullPointerException()
            }
            // A null or empty body becomes an empty byte body; a non-empty string is encoded as
            // UTF-8 with no content type.
            if (body != null) {
                cursorB = (current + 89) % 128
                if (body.length != 0) {
                    val next = cursorB
                    cursorA = (next + 101) % 128
                    cursorA = (next + 45) % 128
                    requestBody = body.toRequestBody()
                    cursorB = (cursorA + 107) % 128
                } else {
                    requestBody = ByteArray(0).toRequestBody()
                }
            } else {
                requestBody = ByteArray(0).toRequestBody()
            }
        }

        // The enum constant's name is sent as the HTTP verb, so every EventCategory name must be a
        // valid method name.
        builder.method(method.name, requestBody)

        val request = builder.build()

        return httpClient.newCall(request)
    }

    /**
     * Reads the status code and the whole body, logs them and wraps them in an Event; a null body
     * gives a null response string.
     */
    @Throws(IOException::class, HttpException::class)
    private fun readResponse(response: Response, url: URL): Event {
        val step = cursorB + 91
        cursorA = step % 128
        val statusCode: Int
        val responseBody: ResponseBody?
        if (step % 2 != 0) {
            statusCode = response.code
            responseBody = response.body
            val trap = 84 / 0
        } else {
            statusCode = response.code
            responseBody = response.body
        }
        val responseString: String?
        if (responseBody == null) {
            responseString = null
        } else {
            // string() reads the entire body into memory and closes it, so the body cannot be read
            // a second time.
            responseString = responseBody.string()
            cursorB = (cursorA + 109) % 128
        }
        logResponse(url, statusCode, responseString)
        return Event(statusCode, responseString)
    }

    /**
     * Chooses the log level by status code. A 200 goes straight to the debug log below; for
     * example, a 404 is not 200, 201, 202 or 204 and is logged as a warning with URL, status and
     * body.
     */
    private fun logResponse(url: URL, statusCode: Int, content: String?) {
        val step = cursorB + 85
        cursorA = step % 128
        if (statusCode != 200) {
            val next = cursorA + 1
            cursorB = next % 128
            // 202 and 204 always fall through to the debug log; 201 does so only when next is odd,
            // and is logged as a warning otherwise.
            if ((if (next % 2 == 0) statusCode != 29664 else statusCode != 201) && statusCode != 202 && statusCode != 204) {
                logger.warn(decode((57 - View.MeasureSpec.getMode(0)).toByte(),
                        java.lang.Long.signum(ViewConfiguration.getZoomControlsTimeout()) + 77),
                        url.toString(), statusCode, content)
                return
            }
        }
        cursorA = (cursorB + 87) % 128
        logger.debug(decode((79 - ExpandableListView.getPackedPositionType(0L)).toByte(),
                TextUtils.indexOf("", '0', 0, 0) + 40),
                statusCode, url.toString(), content)
    }

    companion object {
        /**
         * Each entry is mapped through a reflected Char-returning method before decryptString uses
         * it as its lookup table.
         */
        private var alphabet: CharArray? = null
        /**
         * Mapped through the same reflected method as the table entries; the result is the row
         * width for all table index arithmetic.
         */
        private var padChar: Char = '\u0000'
        /**
         * Read by unscrambleName, which subtracts successive bytes from a running value.
         */
        private var keyBytes: ByteArray? = null
        private var keyOffset: Int = 0

        // Scrambling counters updated along the code paths
        private var counterA: Int = 0
        private var counterB: Int = 0
        /**
         * The cursors are updated along send, buildRequest, readResponse and logResponse, and
         * their parity picks branches there, so they are state shared by all instances.
         */
        private var cursorA: Int = 0
        private var cursorB: Int = 0

        private fun initStatics() {
            keyBytes = byteArrayOf()
            keyOffset = 82
        }

        /**
         * Runs once, when the companion is first accessed, before any decode call can read these
         * fields.
         */
        init {
            initStatics()
            counterA = 0
            counterB = 1
            cursorA = 0
            cursorB = 1
            alphabet = charArrayOf()
            padChar = '\u556e'
        }

        /**
         * Passes an empty source to decryptString and interns the result, so repeated decodes of
         * the same arguments return the same String instance.
         */
        private fun decode(key: Byte, length: Int): String {
            val out = arrayOfNulls<Any>(1)
            decryptString(key, "", length, out)
            return (out[0] as String).intern()
        }

        // Decodes an encoded string of the given length into out[0]
        private fun decryptString(key: Byte, source: String?, length: Int, out: Array<Any?>) {
            val chars: CharArray?
            if (source != null) {
                counterB = (counterA + 43) % 128
                chars = source.toCharArray()
            } else {
                chars = null
            }
            // The Header object carries the pair index, both characters and their rows and
            // columns; it is passed to the reflected helpers, which fill in those fields.
            val state = Header()
            var table = alphabet
            if (table != null) {
                counterB = (counterA + 105) % 128
                val size = table.size
                val decodedTable = CharArray(size)
                for (index in 0 until size) {
                    counterB = (counterA + 61) % 128
                    val entry = table[index]
                    val decoded = try {
                        val args = arrayOf<Any?>(entry.code)
                        // This cache key is shared with the width lookup below, so whichever
                        // resolves first serves both.
                        var method: Any? = ReflectionCache.cache.get(-1133624659)
                        if (method == null) {
                            val first = 1653 - (ViewConfiguration.getDoubleTapTimeout() shr 16)
                            val packed = ExpandableListView.getPackedPositionForGroup(0)
                            val type = ReflectionCache.lookup(first,
                                    (java.lang.Long.signum(packed) + 62041).toChar(),
                                    (ViewConfiguration.getWindowTouchSlop() shr 8) + 18) as Class<*>
                            val zero: Byte = 0
                            method = type.getMethod(unscrambleName(zero.toInt(), zero, (zero + 3).toShort()), Int::class.javaPrimitiveType)
                            ReflectionCache.cache.put(-1133624659, method)
                        }
                        (method as Method).invoke(null, *args) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    decodedTable[index] = decoded
                }
                table = decodedTable
            }
            val pad = padChar
            val width = try {
                val args = arrayOf<Any?>(pad.code)
                var method: Any? = ReflectionCache.cache.get(-1133624659)
                if (method == null) {
                    val type = ReflectionCache.lookup((ViewConfiguration.getTapTimeout() shr 16) + 1653,
                            (ImageFormat.getBitsPerPixel(0) + 62042).toChar(),
                            Color.green(0) + 18) as Class<*>
                    val zero: Byte = 0
                    method = type.getMethod(unscrambleName(zero.toInt(), zero, (zero + 3).toShort()), Int::class.javaPrimitiveType)
                    ReflectionCache.cache.put(-1133624659, method)
                }
                (method as Method).invoke(null, *args) as Char
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // With an odd length the last character is handled alone; for example, length 5 gives
            // pairedLength 4, result[4] = chars[4] - key, and pairs start at 0 and 2.
            val result = CharArray(length)
            val pairedLength: Int
            if (length % 2 != 0) {
                counterA = (counterB + 89) % 128
                pairedLength = length - 1
                result[pairedLength] = (chars!![pairedLength].code - key).toChar()
            } else {
                pairedLength = length
            }
            if (pairedLength > 1) {
                counterB = (counterA + 69) % 128
                state.index = 0
                while (state.index < pairedLength) {
                    counterA = (counterB + 85) % 128
                    state.firstChar = chars!![state.index]
                    state.secondChar = chars[state.index + 1]
                    // When both characters of a pair are equal, no table lookup is done and each
                    // is only shifted down by key.
                    if (state.firstChar == state.secondChar) {
                        result[state.index] = (state.firstChar.code - key).toChar()
                        result[state.index + 1] = (state.secondChar.code - key).toChar()
                    } else {
                        // A reflected helper receives the state and width, fills the row and
                        // column fields and returns a column compared with secondColumn below.
                        val column = try {
                            val args = arrayOfNulls<Any>(13)
                            args[12] = state
                            args[11] = width.code
                            args[10] = state
                            args[9] = state
                            args[8] = width.code
                            args[7] = state
                            args[6] = state
                            args[5] = width.code
                            args[4] = state
                            args[3] = state
                            args[2] = width.code
                            args[1] = state
                            args[0] = state
                            var method: Any? = ReflectionCache.cache.get(-161983611)
                            if (method == null) {
                                val type = ReflectionCache.lookup((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 1097,
                                        (-16777216 - Color.rgb(0, 0, 0)).toChar(),
                                        19 - KeyEvent.normalizeMetaState(0)) as Class<*>
                                val zero: Byte = 0
                                method = type.getMethod(unscrambleName(zero.toInt(), zero, zero.toShort()),
                                        Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                        Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                        Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                        Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                        Any::class.java)
                                ReflectionCache.cache.put(-161983611, method)
                            }
                            (method as Method).invoke(null, *args) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // In this case the first index comes from a second reflected helper, while
                        // the second index is computed directly.
                        if (column == state.secondColumn) {
                            val firstIndex = try {
                                val args = arrayOfNulls<Any>(11)
                                args[10] = state
                                args[9] = width.code
                                args[8] = state
                                args[7] = width.code
                                args[6] = width.code
                                args[5] = state
                                args[4] = state
                                args[3] = width.code
                                args[2] = width.code
                                args[1] = state
                                args[0] = state
                                var method: Any? = ReflectionCache.cache.get(-1075289698)
                                if (method == null) {
                                    val cpuTime = android.os.Process.getElapsedCpuTime()
                                    val type = ReflectionCache.lookup(java.lang.Long.signum(cpuTime) + 1570,
                                            ((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 58191).toChar(),
                                            26 - Color.green(0)) as Class<*>
                                    val zero: Byte = 0
                                    method = type.getMethod(unscrambleName(zero.toInt(), zero, (zero + 1).toShort()),
                                            Any::class.java, Any::class.java, Int::class.javaPrimitiveType,
                                            Int::class.javaPrimitiveType, Any::class.java, Any::class.java,
                                            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
                                            Any::class.java, Int::class.javaPrimitiveType, Any::class.java)
                                    ReflectionCache.cache.put(-1075289698, method)
                                }
                                (method as Method).invoke(null, *args) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            // Indexes are row-major; for example, width 5, row 2, column 3 gives 2
                            // * 5 + 3 = 13.
                            val secondIndex = state.secondRow * width.code + state.secondColumn
                            result[state.index] = table!![firstIndex]
                            result[state.index + 1] = table[secondIndex]
                        } else if (state.firstRow == state.secondRow) {
                            // Both columns move one step left and wrap; for example, width 5 and
                            // column 0 give (0 + 5 - 1) % 5 = 4, the last column.
                            state.firstColumn = (state.firstColumn + width.code - 1) % width.code
                            state.secondColumn = (state.secondColumn + width.code - 1) % width.code
                            val firstIndex = state.firstRow * width.code + state.firstColumn
                            val secondIndex = state.secondRow * width.code + state.secondColumn
                            result[state.index] = table!![firstIndex]
                            result[state.index + 1] = table[secondIndex]
                        } else {
                            // For differing rows and columns each character keeps its own row and
                            // takes the other's column.
                            val firstIndex = state.firstRow * width.code + state.secondColumn
                            val secondIndex = state.secondRow * width.code + state.firstColumn
                            result[state.index] = table!![firstIndex]
                            result[state.index + 1] = table[secondIndex]
                        }
                    }
                    state.index += 2
                }
            }
            for (index in 0 until length) {
                counterB = (counterA + 79) % 128
                // Applied after pair decoding to every character, including an odd trailing one.
                result[index] = (result[index].code xor 0x359a).toChar()
            }
            // decode reads the string back from out[0].
            out[0] = String(result)
        }

        // Rebuilds a reflected method name from keyBytes
        private fun unscrambleName(count: Int, start: Byte, base: Short): String {
            var keyIndex = 3 - start * 3
            val key = keyBytes
            val size = count * 3
            var value = 115 - base
            val bytes = ByteArray(1 - size)
            val last = 0 - size
            var position = 0
            if (key == null) {
                value = keyIndex + -last
            }
            while (true) {
                bytes[position] = value.toByte()
                if (position == last) {
                    // ISO_8859_1 maps each byte to the character with the same value from 0 to
                    // 255, so the name is built byte for byte.
                    return String(bytes, Charsets.ISO_8859_1)
                }
                keyIndex++
                position++
                value += -key!![keyIndex]
            }
        }
    }
}
