/*
 * Redeems an invitation code against the environment's server, then runs the setup commands the
 * server sends back until it stops sending them. redeem first resends a request still left in the
 * queue, or otherwise posts the invitation, and then passes each response body to executeCommand.
 * executeCommand answers POLL commands by waiting and AKE commands by running APDUs on a
 * secure-element session, then posts an acknowledgement whose response carries the next command.
 * Events go to the shared ProgressTracker and StatisticsCollector, and results go back to the
 * callback as a CallbackResult. Internal calls are routed through the static dispatch method, and
 * error and log text is built at runtime by decode.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint2

import android.graphics.ImageFormat
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.ApplicationProperty
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.eligibility.DataStore
import com.assaabloy.mobilekeys.api.internal.endpoint.EndpointInfoLoader
import com.assaabloy.mobilekeys.api.internal.http.CommandResponse
import com.assaabloy.mobilekeys.api.internal.http.KeyRecord
import com.assaabloy.mobilekeys.api.internal.http.ServerClient
import com.assaabloy.mobilekeys.api.internal.http.ServerCommunicationException
import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession
import com.assaabloy.mobilekeys.api.internal.statistics.AkeEvent
import com.assaabloy.mobilekeys.api.internal.statistics.CdmEvent
import com.assaabloy.mobilekeys.api.internal.statistics.CompletedEvent
import com.assaabloy.mobilekeys.api.internal.statistics.ErrorEvent
import com.assaabloy.mobilekeys.api.internal.statistics.PersonalizeEvent
import com.assaabloy.mobilekeys.api.internal.statistics.ResponseEvent
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector
import com.assaabloy.mobilekeys.api.internal.task.CallbackResult
import com.assaabloy.mobilekeys.api.internal.task.OperationResult
import com.assaabloy.mobilekeys.api.internal.task.Redeemer
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus
import com.assaabloy.mobilekeys.endpointApi.dto.CommandType
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand
import com.assaabloy.mobilekeys.endpointApi.dto.v2.RedeemInvitationRequest
import com.assaabloy.mobilekeys.endpointApi.dto.v2.SetupAcknowledge
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.util.SeosConstants
import com.decoding.support.DecodeCursor
import com.google.gson.Gson
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.Queue

/**
 * Each instance handles one invitation code and is meant to be driven by a single redeem call,
 * because connectionToken, readerSession and the progress counters live on the instance.
 * commandQueue holds a request whose send has not yet returned, so a later redeemer built with the
 * same queue resends it first.
 */
open class InvitationRedeemer(
    private val commandQueue: Queue<KeyRecord>,
    private val environment: Environment,
    private val transport: ServerClient,
    private val invitationCode: String,
    private val callback: MobileKeysCallback,
    private val config: DeviceSnapshot,
    private var statistics: StatisticsCollector?,
    private val dataStore: DataStore,
    vararg private val properties: ApplicationProperty,
) : Redeemer {
    /**
     * Built from the same statistics collector passed in; pollCount and akeCount accumulate across
     * every command of this redemption.
     */
    private val progress: ProgressTracker = ProgressTracker(statistics)
    /**
     * Opened lazily by the first AKE command and kept open between AKE commands that ask to keep
     * the session.
     */
    private var readerSession: ReaderSession? = null
    /**
     * Sent with every request as the connection identifier; redeem sets it before the first send.
     */
    private var connectionToken: String? = null

    override fun redeem(): OperationResult {
        // Index of the setup command being handled, reported with errors and session close
        var step = 0
        try {
            // The stored UUID is reused across redemptions, and a new one is generated only when
            // none is stored yet.
            connectionToken = config.tokenStore.getUuid()
            if (connectionToken == null) {
                connectionToken = config.tokenStore.generateUuid()
            }
            // Selector 0 takes the sendNextRequest path, so a queued request is resent before any
            // new redeem request.
            var response = processQueue()
            // The first command gets step 1, and step then rises once per executed command, so an
            // error event shows how many commands ran.
            step = 1
            // Only 200, 201, 202 and 204 with a non-empty body continue the exchange. A 204 or an
            // empty body ends it as success, and any other status leaves the loop and is reported
            // below.
            while ((response.statusCode == 200 || response.statusCode == 201 ||
                        response.statusCode == 202 || response.statusCode == 204) &&
                response.body != null && !response.body.isEmpty()
            ) {
                // Each response body is parsed as the next setup command, and the
                // acknowledgement's response becomes the new response.
                response = executeCommand(response, step)
                step++
            }
            val status = response.statusCode
            if (status != 200 && status != 201 && status != 202 && status != 204) {
                reportEnvironment()
                val code = InternalErrorCode.fromStatusCode(response.statusCode)
                // The message joins two decoded pieces around the status code and ends with the
                // raw body. For example, status 500 with body B gives prefix + "500" + separator +
                // B.
                val prefix = arrayOfNulls<Any>(1)
                decode("", ViewConfiguration.getScrollDefaultDelay() shr 16, prefix)
                val separator = arrayOfNulls<Any>(1)
                decode("", TextUtils.getOffsetBefore("", 0), separator)
                val error = ApiException(
                    code,
                    (prefix[0] as String).intern() + response.statusCode +
                            (separator[0] as String).intern() + response.body
                )
                progress.events.record(ErrorEvent(error, step, invitationCode))
                return CallbackResult(callback, error)
            }
            // Runs only after the command loop ends with a success status. A failed read yields
            // null and falls back to the configured environment, so the redemption still
            // completes.
            val info = fetchEndpointInfo(config.secureElement)
            if (info == null) {
                reportEnvironment()
            } else {
                // The display name comes from the server reported by the endpoint, not from the
                // configured environment.
                progress.events.record(EnvironmentMapper.fromServer(info.getServer()).displayName())
                dataStore.storeSetting(info.getDirectDownloadURL())
                dataStore.storeValue(info.getSeosId(), System.currentTimeMillis())
                // statistics must be non-null here, or the !! throws.
                statistics!!.update(info.getSeosId(), connectionToken, null)
            }
            progress.events.record(CompletedEvent())
            return CallbackResult(callback)
        } catch (e: ServerCommunicationException) {
            // The catch order matters: communication failures and invitation errors keep their own
            // codes, and anything else becomes UNKNOWN_ERROR.
            return reportFailure(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e, step)
        } catch (e: InvitationException) {
            return reportFailure(e.code, e, step)
        } catch (e: Exception) {
            return reportFailure(InternalErrorCode.UNKNOWN_ERROR, e, step)
        } finally {
            // Runs on every exit, so an open reader session is closed even after a failure;
            // closeSession never throws.
            closeSession(step)
        }
    }

    /**
     * code may be null when it is copied from an ApiException that carried no error code.
     */
    class InvitationException(message: String?, val code: InternalErrorCode?) : Exception(message)

    companion object {
        /**
         * Read by decodeName; with a null table, decodeName seeds from its position arguments
         * instead of the seed.
         */
        private var nameTable: ByteArray? = null
        private var nameTableSeed = 0
        private var cipherKey = 0L
        private val logger: Log4KeysLogger

        /**
         * The tables and the key are set before the logger lookup, since decode and decodeName
         * read them on every call.
         */
        init {
            initNameTable()
            initCipherKey()
            logger = try {
                // The resolved factory method is cached under a fixed key, so the reflective
                // lookup runs only on the first class initialisation.
                var factory = ReflectionCache.cache.get(-697036319)
                if (factory == null) {
                    val uptimeMillis = SystemClock.uptimeMillis()
                    val complexToFraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
                    factory = (ReflectionCache.resolve(
                        (if (uptimeMillis < 0L) -1 else if (uptimeMillis == 0L) 0 else 1) + 751,
                        (if (complexToFraction > 0.0f) 1 else if (complexToFraction == 0.0f) 0 else -1).toChar(),
                        (ViewConfiguration.getKeyRepeatDelay() shr 16) + 43
                    ) as Class<*>).getMethod("", Class::class.java)
                    ReflectionCache.cache.put(-697036319, factory)
                }
                (factory as Method).invoke(null, InvitationRedeemer::class.java) as Log4KeysLogger
            } catch (e: Throwable) {
                // Reflection failures are unwrapped to their cause when one exists, so the real
                // error reaches the caller.
                throw e.cause ?: e
            }
        }

        // Routes to the redeem request (1), the AKE command handling (2) or the next pending request
        @JvmStatic
        fun dispatch(args: Array<Any?>, first: Int, second: Int, seed: Int): Any? {
            val notFirst = first.inv()
            // Checking the bitwise terms for all eight bit combinations of first, second and seed
            // shows the selector always equals first + second, whatever seed is. For example,
            // 394843935 + -394843934 = 1 goes to the redeem request, -1714872763 + 1714872765 = 2
            // goes to AKE handling, and processQueue's pair sums to 0.
            val selector = first * 303 + second * -301 +
                    ((seed.inv() or notFirst or second).inv() or (first or second or seed).inv()) * -302 +
                    (notFirst or second or seed).inv() * -604 +
                    ((first or second.inv()).inv() or (second or seed).inv()) * 302
            if (selector == 1) {
                val redeemer = args[0] as InvitationRedeemer
                val endpointProperties = EndpointPropertyMapper.toEndpointProperties(redeemer.config, redeemer.properties)
                val request = RedeemInvitationRequest()
                request.setInvitationCode(redeemer.invitationCode)
                request.setProperties(endpointProperties)
                // Goes straight through transport, not sendRequest, so the redeem request is never
                // queued for a resend.
                val response = redeemer.transport.sendBody(
                    redeemer.getRedeemUrl(), Gson().toJson(request),
                    ServerClient.RequestType.REDEEM, redeemer.connectionToken
                )
                redeemer.progress.events.record(ResponseEvent(response.statusCode))
                // Only 400 and 404 are treated as an unknown invitation code. Every other status,
                // including server errors, is returned so that redeem's status check reports it.
                if (response.statusCode != 404 && response.statusCode != 400) {
                    return response
                }
                val packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0)
                val sign = if (packedPositionForGroup < 0L) -1 else if (packedPositionForGroup == 0L) 0 else 1
                val message = arrayOfNulls<Any>(1)
                decode("", sign, message)
                throw InvitationException(
                    (message[0] as String).intern(),
                    InternalErrorCode.UNKNOWN_INVITATION_CODE
                )
            }
            return if (selector != 2) {
                sendNextRequest(args)
            } else {
                (args[0] as InvitationRedeemer).processApdus(args[1] as AkeCommand, (args[2] as Number).toInt())
            }
        }

        // Resends a request left in the queue, or redeems the invitation when nothing is pending
        private fun sendNextRequest(args: Array<Any?>): Any {
            val redeemer = args[0] as InvitationRedeemer
            if (redeemer.commandQueue.isEmpty()) {
                // With no pending request, this routes through selector 1 and so sends a fresh
                // redeem request.
                return dispatch(
                    arrayOf<Any?>(redeemer), 394843935, -394843934,
                    System.identityHashCode(redeemer)
                ) as CommandResponse
            }
            // The queue is known to be non-empty here, so pollAndSend always finds a record.
            return redeemer.pollAndSend()
        }

        private fun decode(data: String?, length: Int, out: Array<Any?>) {
            val chars = data?.toCharArray()
            val cursor = DecodeCursor()
            // The unpacked buffer holds four leading header chars, followed by the chars to
            // transform.
            val buffer = DecodeCursor.unpack(cipherKey xor 0xedac819e3fe01fd9uL.toLong(), chars, length)
            cursor.position = 4
            // The loop moves forward only through the advance method called below, which must move
            // cursor.position each time or the loop never ends.
            while (cursor.position < buffer.size) {
                cursor.offset = cursor.position - 4
                val index = cursor.position
                // Each char is XORed with one of the four header chars, picked by position % 4,
                // before the transform.
                val value = (buffer[cursor.position].code xor buffer[cursor.position % 4].code).toLong()
                val offset = cursor.offset.toLong()
                val key = cipherKey
                try {
                    // Both reflective methods are cached under fixed keys, so they are resolved
                    // once per process.
                    var transform = ReflectionCache.cache.get(-1549887684)
                    if (transform == null) {
                        val classId = ImageFormat.getBitsPerPixel(0) + 1598
                        val classKey = (30773 - android.os.Process.getGidForName("")).toChar()
                        val elapsedCpuTime = android.os.Process.getElapsedCpuTime()
                        val owner = ReflectionCache.resolve(
                            classId, classKey,
                            20 - (if (elapsedCpuTime < 0L) -1 else if (elapsedCpuTime == 0L) 0 else 1)
                        ) as Class<*>
                        val nameSeed: Byte = 1
                        val nameStart = (-nameSeed).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameSeed.toInt(), nameStart, (nameStart + 1).toByte().toShort(), name)
                        transform = owner.getMethod(
                            name[0] as String,
                            Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType
                        )
                        ReflectionCache.cache.put(-1549887684, transform)
                    }
                    // The transform gets the XORed value, the offset counted from the first data
                    // char, and the shared key, and its char replaces the buffer entry.
                    buffer[index] = (transform as Method).invoke(null, value, offset, key) as Char
                    var advance = ReflectionCache.cache.get(-1186416078)
                    if (advance == null) {
                        val owner = ReflectionCache.resolve(
                            1597 - ExpandableListView.getPackedPositionType(0L),
                            (android.os.Process.getGidForName("") + 30775).toChar(),
                            19 - TextUtils.getCapsMode("", 0, 0)
                        ) as Class<*>
                        val nameSeed: Byte = 0
                        val nameStart = (nameSeed - 1).toByte()
                        val name = arrayOfNulls<Any>(1)
                        decodeName(nameSeed.toInt(), nameStart, (nameStart + 1).toByte().toShort(), name)
                        advance = owner.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.cache.put(-1186416078, advance)
                    }
                    (advance as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // The four header chars are dropped from the result.
            out[0] = String(buffer, 4, buffer.size - 4)
        }

        private fun decodeName(seed: Int, start: Byte, count: Short, out: Array<Any?>) {
            val table = nameTable
            // The output has count * 3 + 1 bytes. The callers in decode pass count 0, so the loop
            // stores one byte and returns before it ever reads the table.
            val last = count * 3
            var position = start + 4
            var value = seed * 54 + 65
            val bytes = ByteArray(last + 1)
            var index = 0
            // With a null table the first byte comes from the positions instead of the seed.
            if (table == null) {
                value = last + position
            }
            while (true) {
                position++
                bytes[index] = value.toByte()
                if (index == last) {
                    // Each byte is masked to 0..255, so negative bytes map to chars 128..255
                    // rather than to negative values.
                    out[0] = String(CharArray(bytes.size) { Char(bytes[it].toInt() and 0xff) })
                    return
                }
                // Each following byte adds the next table entry to the running value, so every
                // byte depends on all the entries before it.
                val next = table!![position]
                index++
                value += next
            }
        }

        private fun initCipherKey() {
            cipherKey = -8858113067974749087L
        }

        private fun initNameTable() {
            nameTable = byteArrayOf()
            nameTableSeed = 96
        }
    }

    /**
     * Used whenever no endpoint info is available, so the configured environment's URL and name
     * are stored and only the invitation code is sent to statistics. statistics must be non-null.
     */
    private fun reportEnvironment() {
        dataStore.storeSetting(environment.url())
        progress.events.record(environment.displayName())
        statistics!!.update(null, null, invitationCode)
    }

    /**
     * index is the step reached when the failure happened, so the error event shows how far setup
     * progressed.
     */
    private fun reportFailure(code: InternalErrorCode?, cause: Exception, index: Int): CallbackResult {
        reportEnvironment()
        val error = ApiException(code, cause)
        progress.events.record(ErrorEvent(error, index, invitationCode))
        return CallbackResult(callback, error)
    }

    private fun fetchEndpointInfo(secureElement: SeosSecureElementSession): EndpointInfo? {
        return try {
            EndpointInfoLoader(secureElement, dataStore, environment).readEndpointInfo()
        } catch (e: Exception) {
            val message = arrayOfNulls<Any>(1)
            // A read failure is logged as a warning and yields null rather than failing the
            // redemption.
            decode("", -1 - TextUtils.indexOf("", '0', 0), message)
            logger.warn((message[0] as String).intern(), e)
            null
        }
    }

    private fun processQueue(): CommandResponse =
        dispatch(arrayOf<Any?>(this), 1211482779, -1211482779, System.identityHashCode(this)) as CommandResponse

    private fun requestRedemption(): CommandResponse =
        dispatch(arrayOf<Any?>(this), 394843935, -394843934, System.identityHashCode(this)) as CommandResponse

    private fun executeCommand(response: CommandResponse, index: Int): CommandResponse {
        // Parsing happens outside the try, so a body that cannot be parsed fails without any
        // acknowledgement being sent.
        val command = CommandParser.parse(response.body)
        try {
            // Only ApiException is handled below. The IllegalArgumentException for an unsupported
            // command type escapes without a FAILED acknowledgement and ends up as UNKNOWN_ERROR
            // in redeem.
            val acknowledge = createAcknowledge(command, index)
            acknowledge.setInvitationCode(invitationCode)
            val url = acknowledgeUrl(command.getCommandId())
            val json = Gson().toJson(acknowledge)
            // The acknowledgement is queued while it is in flight, so it can be resent if the send
            // throws.
            val transportResult = sendRequest(url, json, ServerClient.RequestType.ACK)!!
            val status = transportResult.statusCode
            when (command.getCommandType()) {
                CommandType.CDM -> progress.events.record(CdmEvent(status))
                CommandType.POLL -> progress.pollCount++
                CommandType.PERSONALIZE -> progress.events.record(
                    PersonalizeEvent(status, progress.pollCount)
                )

                // akeCount rises before it is recorded, so the first AKE command is reported as 1.
                CommandType.AKE -> progress.events.record(AkeEvent(status, ++progress.akeCount))
                else -> {}
            }
            return transportResult
        } catch (e: ApiException) {
            // The server is told that the command failed before the error is rethrown, and the
            // failed acknowledgement's response is used only for the event status.
            val failedAcknowledge = SetupAcknowledge().withCommandStatus(CommandStatus.FAILED)
            failedAcknowledge.setInvitationCode(invitationCode)
            val url = acknowledgeUrl(command.getCommandId())
            val json = Gson().toJson(failedAcknowledge)
            val result = sendRequest(url, json, ServerClient.RequestType.ACK)
            // The event falls back to UNKNOWN_ERROR, but the rethrown exception keeps the
            // original, possibly null, code.
            val error = e.errorCode ?: InternalErrorCode.UNKNOWN_ERROR
            val status = result!!.statusCode
            when (command.getCommandType()) {
                CommandType.CDM -> progress.events.record(CdmEvent(status, error))
                CommandType.POLL -> progress.pollCount++
                CommandType.PERSONALIZE -> progress.events.record(
                    PersonalizeEvent(status, error, progress.pollCount)
                )

                CommandType.AKE -> progress.events.record(AkeEvent(status, ++progress.akeCount, error))
                else -> {}
            }
            throw InvitationException(e.message, e.errorCode)
        }
    }

    private fun pollAndSend(): CommandResponse {
        // poll removes the head record, but sendRequest adds it back until the send returns, so
        // the request is still kept if this attempt throws.
        val record = commandQueue.poll()
        // The stored record fields are reused positionally as the URL, body and request type.
        return sendRequest(record!!.id, record.token, record.keyType)!!
    }

    // The request stays queued until the server answers, so a failed send can be retried
    private fun sendRequest(
        url: String,
        json: String,
        type: ServerClient.RequestType,
    ): CommandResponse? {
        // A record is added before the network call, so it stays in the queue if sendBody throws.
        commandQueue.add(KeyRecord(url, json, type))

        val result = transport.sendBody(url, json, type, connectionToken)
        // Clears the whole queue, not just the record added above, once the transport returns.
        commandQueue.clear()
        return result
    }

    private fun createAcknowledge(command: SetupCommand, index: Int): SetupAcknowledge {
        when (command.getCommandType()) {
            CommandType.POLL -> {
                // Blocks the calling thread for the server's poll interval, then acknowledges OK
                // so the server can send the next command.
                waitForPoll(command)
                return SetupAcknowledge().withCommandStatus(
                    com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus.OK
                )
            }

            CommandType.AKE -> {
                return sendAke(command as AkeCommand, index)
            }

            else -> {
                val message = arrayOfNulls<Any>(1)
                decode("", ViewConfiguration.getMaximumDrawingCacheSize() shr 24, message)
                throw IllegalArgumentException((message[0] as String).intern() + command.getCommandType())
            }
        }
    }

    private fun sendAke(command: AkeCommand, index: Int): SetupAcknowledge {
        // Selector 2 routes to processApdus with this command and index.
        return dispatch(arrayOf<Any?>(this, command, index), -1714872763, 1714872765, index) as SetupAcknowledge
    }

    private fun processApdus(command: AkeCommand, index: Int): SetupAcknowledge {
        // A session closed by an earlier command that did not keep it is reopened here.
        if (readerSession == null || !readerSession!!.isSessionOpen) {
            readerSession = config.secureElement.openSession(SeosConstants.getSeosAppletAid(), false)
        }

        val responseApdus = ArrayList<String>()

        // APDUs run in the order given, and the responses are collected in that same order.
        // getCommands() must be non-null.
        for (apdu in command.getCommands()!!) {
            val cmd = ApduCommand.parseHexString(apdu)
            val result = readerSession!!.process(cmd)
            // The first invalid status word stops the loop, so later APDUs are never sent and no
            // partial responses are returned.
            if (!result.isValidStatus) {
                throw ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR)
            }

            responseApdus.add(result.toHexString())
        }

        // When the session is closed here, the next AKE command reopens it.
        if (!command.isKeepSession()) {
            closeSession(index)
        }

        val ack = SetupAcknowledge()
        ack.setCommandStatus(CommandStatus.OK)
        ack.setResponseApdus(responseApdus)
        return ack
    }

    private fun closeSession(index: Int) {
        try {
            // Does nothing when no session exists or it is already closed, so repeated calls are
            // harmless.
            if (readerSession != null && readerSession!!.isSessionOpen) {
                readerSession!!.close()
            }
        } catch (e: Exception) {
            // Close failures are recorded as error events instead of being thrown, so redeem's
            // result is not replaced from its finally block.
            progress.events.record(
                ErrorEvent(
                    ApiException(
                        InternalErrorCode.UNKNOWN_ERROR,
                        e
                    ), index, invitationCode
                )
            )
        }
    }

    private fun getUrl(): String {
        return environment.url()
    }

    /**
     * Derived from the configured environment URL and used only for the initial redeem request.
     */
    private fun getRedeemUrl() = UrlBuilder.buildRedeemUrl(getUrl())

    private fun waitForPoll(command: SetupCommand) {
        try {
            // A command of type POLL must be a PollForMoreData, or the cast throws and redeem
            // reports UNKNOWN_ERROR.
            Thread.sleep((command as PollForMoreData).getPollIntervalMillis().toLong())
        } catch (_: InterruptedException) {
            // An interrupt ends the wait early but restores the interrupt flag. The POLL
            // acknowledgement is still sent.
            Thread.currentThread().interrupt()
        }
    }

    private fun acknowledgeUrl(commandId: String): String {
        // The URL is built from the environment URL and the command id; the seed argument is the
        // current time truncated to an int.
        return UrlBuilder.dispatch(
            arrayOf<Any?>(getUrl(), commandId), 667134428, -667134428,
            System.currentTimeMillis().toInt()
        ) as String
    }
}
