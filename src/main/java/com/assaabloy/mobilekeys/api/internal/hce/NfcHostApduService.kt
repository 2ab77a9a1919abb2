/*
 * Answers NFC reader commands through Android host card emulation. It does so only when the
 * endpoint is personalized, holds keys, and the NFC settings and screen state allow it. The first
 * APDU of a transaction opens a connection through the connection supervisor and creates a Seos
 * session, and later APDUs reuse that session. After each response an idle timer is armed that
 * closes the session. Closing hands a back-off to the supervisor and, until the configured number
 * of transactions is reached, delays the unlocking step so a quick follow-up transaction joins the
 * same sequence. The transaction counter and the unlocking handler live in the companion object,
 * so every instance in the process shares them.
 */
package com.assaabloy.mobilekeys.api.internal.hce

import android.content.Context
import android.graphics.PointF
import android.media.AudioTrack
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ExpandableListView
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.internal.ConnectionMode
import com.assaabloy.mobilekeys.api.internal.ConnectionSupervisor
import com.assaabloy.mobilekeys.api.internal.HceCallbacks
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.ReflectionCache
import com.assaabloy.mobilekeys.api.internal.SeosSession
import com.assaabloy.mobilekeys.api.internal.SeosSessionFactory
import com.assaabloy.mobilekeys.api.internal.broadcast.EventBroadcaster
import com.assaabloy.mobilekeys.api.internal.statistics.ConnectionEvent
import com.assaabloy.mobilekeys.api.internal.statistics.EventCategory
import com.assaabloy.mobilekeys.api.internal.util.EventReporter
import com.assaabloy.mobilekeys.common.device.lock.DeviceLockChecker
import com.assaabloy.seos.access.apdu.StatusWord
import com.selvarel.stream.SboxTables
import java.lang.reflect.Method

/**
 * Supplies the HceCallbacks hooks: the logger, the broadcaster, the events for session open, close
 * and info, and statistics reporting on close.
 */
open class NfcHostApduService : HostApduService(), HceCallbacks {

    /**
     * Set only in processCommandApdu when a new connection opens, then reused for every later APDU
     * on that connection.
     */
    private lateinit var session: SeosSession
    /**
     * Bound to the looper of the thread that creates the service, and holds at most the pending
     * idle close for the current session.
     */
    private val timeoutHandler: Handler = Handler()
    /**
     * Holds the reason from the last onDeactivated call and is reported in CLOSED events.
     */
    private var reason = -1 // Unknown reason
    /**
     * Runs at construction, so a failure here stops the service from being created; an
     * InvocationTargetException is unwrapped so its cause is rethrown.
     */
    private val logger: Log4KeysLogger = try {
        // The reflected method is looked up once, cached in ReflectionCache under this fixed key,
        // and then invoked statically with this class as its argument.
        var method = ReflectionCache.cache[-697036319]
        if (method == null) {
            val threadTime = SystemClock.currentThreadTimeMillis()
            val otherThreadTime = SystemClock.currentThreadTimeMillis()
            method = (ReflectionCache.loadClass(TextUtils.indexOf("", "", 0) + 752,
                    (threadTime.compareTo(-1L) - 1).toChar(),
                    44 - otherThreadTime.compareTo(-1L)) as Class<*>).getMethod("", Class::class.java)
            ReflectionCache.cache[-697036319] = method
        }
        (method as Method).invoke(null, NfcHostApduService::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        throw e.cause ?: e
    }

    override fun getEventBroadcaster(): EventBroadcaster = EventBroadcaster.getInstance(this)

    override fun getLogger(): Log4KeysLogger = logger

    /**
     * Open, so a subclass can supply its own MobileKeys; every other lookup in this class goes
     * through this getter.
     */
    protected open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    protected open val nfcParameters: NfcParameters
        get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    /**
     * Read fresh from nfcParameters on each access, so a configuration change takes effect on the
     * next command.
     */
    private val attemptNfcWithScreenOff: Boolean
        get() = nfcParameters.attemptNfcWithScreenOff()

    private val attemptNfc: Boolean
        get() = nfcParameters.attemptNfcPredicate().attemptNfc()

    /**
     * Resolved on every access by invoking a cached, reflected no-argument method on the current
     * MobileKeys and casting the result.
     */
    private val connectionSupervisor: ConnectionSupervisor
        get() {
            val keys = mobileKeys
            try {
                var method = ReflectionCache.cache[591161422]
                if (method == null) {
                    method = (ReflectionCache.loadClass(44 - MotionEvent.axisFromString(""),
                            (TextUtils.lastIndexOf("", '0', 0) + 38410).toChar(),
                            ExpandableListView.getPackedPositionGroup(0L) + 44) as Class<*>).getMethod("")
                    ReflectionCache.cache[591161422] = method
                }
                return (method as Method).invoke(keys) as ConnectionSupervisor
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

    /**
     * A non-positive configured timeout turns into Int.MAX_VALUE ms, about 24.8 days, so the idle
     * close effectively never fires.
     */
    private val timeout: Long
        get() {
            val timeout = nfcParameters.timeout()
            return if (timeout > 0) {
                timeout.toLong()
            } else {
                Int.MAX_VALUE.toLong()
            }
        }

    /**
     * NFC proceeds only if there is a personalized endpoint with at least one key, the attempt
     * predicate agrees, and either the screen is on or screen-off NFC is allowed.
     */
    protected open fun shouldAttemptNfc(): Boolean {
        if (!hasKeys() || !attemptNfc) {
            return false
        } else if (!DeviceLockChecker.isScreenOn(applicationContext) && !attemptNfcWithScreenOff) {
            return false
        }
        return true
    }

    private val transactionBackOffConfigured: Long
        get() = nfcParameters.transactionBackOff()

    /**
     * The back-off stays 0 until the counter reaches the needed count; with 2 needed, the first
     * close uses 0 and the second uses the configured back-off.
     */
    private val transactionBackOff: Long
        get() {
            return if (numberOfNfcTransactionsOccurred < numberOfNfcTransactionsNeeded) {
                0
            } else {
                transactionBackOffConfigured
            }
        }

    private val numberOfNfcTransactionsNeeded: Int
        get() = nfcParameters.numberOfNfcTransactionsNeeded()

    private val eventReporter: EventReporter
        get() = EventReporter((mobileKeys as InternalMobileKeys).statisticsCollector())

    /**
     * Any exception while reading the endpoint or the keys counts as having no keys, so NFC is
     * declined instead of failing.
     */
    private fun hasKeys(): Boolean {
        try {
            if (!mobileKeys.endpointInfo.isPersonalized) {
                return false
            } else {
                val keys = mobileKeys.listMobileKeys()
                if (keys.isEmpty()) {
                    return false
                }
            }
        } catch (e: Exception) {
            return false
        }

        return true
    }

    /**
     * Returns null with no response when NFC is not allowed or the supervisor refuses to open a
     * connection.
     */
    override fun processCommandApdu(apdu: ByteArray, bundle: Bundle?): ByteArray? {
        if (!shouldAttemptNfc()) {
            return null
        }

        if (!connectionSupervisor.isConnected(this)) {
            //start new session
            if (!connectionSupervisor.openConnection(this)) {
                return null
            }

            // Counted once per opened connection, not per APDU.
            numberOfNfcTransactionsOccurred++

            unlockTransactionTimeoutHandler.removeCallbacksAndMessages(null) // Abort possible delayed unlocking transactions
            session = runSeos()
        }

        // The idle close is cleared before processing so it cannot fire during a command, then
        // re-posted so the session closes `timeout` ms after the last APDU.
        timeoutHandler.removeCallbacksAndMessages(null)

        val response = session.processApdu(apdu).toBytes()

        timeoutHandler.postDelayed(Runnable {   closeSession() }, timeout)

        return response
    }

    /**
     * The reason is stored before closing so that the CLOSED event and the delayed unlocking
     * report it.
     */
    override fun onDeactivated(reason: Int) {
        this.reason = reason
        closeSession()
    }

    private fun closeSession() {
        // Both the idle timer and onDeactivated can reach this method; the cleanup runs only when
        // closeConnection returns true.
        if (connectionSupervisor.closeConnection(this, transactionBackOff)) {
            timeoutHandler.removeCallbacksAndMessages(null)

            session.close()
            // With 3 needed, closes 1 and 2 post a delayed unlock, and close 3 resets the counter;
            // with 1 needed, the first close resets it at once.
            if (numberOfNfcTransactionsOccurred == numberOfNfcTransactionsNeeded) {
                numberOfNfcTransactionsOccurred = 0
            } else {
                // Delay the unlocking; a new transaction within the interval cancels it.
                unlockTransactionTimeoutHandler.postDelayed(Runnable { unlockTransactionTimeout() }, NFC_TRANSACTION_INTERVAL)
            }
        }
    }

    /**
     * Runs when no new transaction arrived within the interval: it records an NFC statistics
     * event, broadcasts CLOSED with the last reason, and resets the counter.
     */
    private fun unlockTransactionTimeout() {
        eventReporter.collector.record(ConnectionEvent(EventCategory.NFC, 0, 0L, "", 0L, 0L, 0L, ""))
        getEventBroadcaster().broadcastConnectionEvent(HceConnectionEvent(HceConnection(),
                ReaderConnectionEventType.CLOSED, reason, ReaderConnectionInfoType.INFO_NO_INFO))

        numberOfNfcTransactionsOccurred = 0

        /*
         * The unlocking was already delayed by NFC_TRANSACTION_INTERVAL, so the connection
         * is held only for the rest of the configured back-off.
         */
        if (transactionBackOffConfigured > NFC_TRANSACTION_INTERVAL) {
            if (connectionSupervisor.openConnection(this)) {
                connectionSupervisor.closeConnection(this, transactionBackOffConfigured - NFC_TRANSACTION_INTERVAL)
            }
        }
    }

    /**
     * Decodes two fixed words into a 3-character string, since normalizeMetaState(0) is 0, and
     * returns the interned result.
     */
    open fun identifier(): String {
        val out = arrayOfNulls<Any>(1)
        decrypt(intArrayOf(1062196814, 1363052915), KeyEvent.normalizeMetaState(0) + 3, out)
        return (out[0] as String).intern()
    }

    override fun onSessionOpenedEvent(): Any? {
        // Only the first transaction of a sequence yields OPENED; later ones return null.
        if (numberOfNfcTransactionsOccurred == 1) {
            return HceConnectionEvent(HceConnection(), ReaderConnectionEventType.OPENED, -1,
                    ReaderConnectionInfoType.INFO_NO_INFO)
        }

        return null
    }

    override fun onSessionClosedEvent(): Any? {
        // CLOSED is produced only on the transaction that completes the needed count.
        if (numberOfNfcTransactionsOccurred == numberOfNfcTransactionsNeeded) {
            return HceConnectionEvent(HceConnection(), ReaderConnectionEventType.CLOSED, reason,
                    ReaderConnectionInfoType.INFO_NO_INFO)
        }

        return null
    }

    override fun onSessionInfoEvent(statusWord: StatusWord): Any? {
        // Every status word yields an INFO event whose info type comes from fromStatusWord.
        return HceConnectionEvent(HceConnection(), ReaderConnectionEventType.INFO, -1,
                ReaderConnectionInfoType.fromStatusWord(statusWord))
    }

    override fun reportOnClosed(eventReporter: EventReporter) {
        // Uses the same condition as onSessionClosedEvent, so statistics are recorded only for the
        // final transaction.
        if (numberOfNfcTransactionsOccurred == numberOfNfcTransactionsNeeded) {
            eventReporter.collector.record(ConnectionEvent(EventCategory.NFC, 0, 0L, "", 0L, 0L, 0L, ""))
        }
    }

    /**
     * Open, so a subclass can return a different session; called once for each newly opened
     * connection.
     */
    protected open fun runSeos(): SeosSession {
        return SeosSessionFactory.create(mobileKeys, this, ConnectionMode.HCE)
    }

    override fun onCreate() {
        super.onCreate()
    }

    public override fun attachBaseContext(context: Context) {
        super.attachBaseContext(context)
    }

    companion object {
        /**
         * Window in milliseconds for a follow-up transaction before the delayed unlocking runs.
         */
        private const val NFC_TRANSACTION_INTERVAL: Long = 750
        private var nameBytes: ByteArray? = byteArrayOf()
        private var cipherKey: IntArray? = intArrayOf()
        /**
         * Connections opened since the last reset, shared by all instances and reset either on the
         * final transaction or in unlockTransactionTimeout.
         */
        private var numberOfNfcTransactionsOccurred = 0

        // Shared by all instances in the process.
        val unlockTransactionTimeoutHandler: Handler by lazy { Handler() }

        // Feistel decryption of an encoded string into out[0].
        private fun decrypt(data: IntArray, length: Int, out: Array<Any?>) {
            // Holds the working index and the left and right halves; the reflected calls below
            // receive and update this same object.
            val state = SboxTables()
            val block = CharArray(4)
            val chars = CharArray(data.size * 2)

            // cipherKey must be non-null here or keys!! throws; each word passes through
            // transformKeyWord, the first copy only sizes roundKeys and the second fills it.
            var keys = cipherKey
            if (keys != null) {
                val source = keys
                keys = IntArray(source.size) { transformKeyWord(source[it]) }
            }
            val roundKeys = IntArray(keys!!.size)
            var transformed = cipherKey
            if (transformed != null) {
                val source = transformed
                transformed = IntArray(source.size) { transformKeyWord(source[it]) }
            }
            System.arraycopy(transformed, 0, roundKeys, 0, roundKeys.size)

            state.index = 0
            // Each block takes two ints, and each int is split into high and low 16-bit chars;
            // nothing else in the loop advances state.index, so the reflected call at the end must
            // do so.
            while (state.index < data.size) {
                block[0] = (data[state.index] shr 16).toChar()
                block[1] = data[state.index].toChar()
                block[2] = (data[state.index + 1] shr 16).toChar()
                block[3] = data[state.index + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                // Reversed before the rounds and again after each block, so the rounds use the
                // keys in reverse order and the next block starts from the original order; at
                // least 18 keys are needed for indices 16 and 17.
                SboxTables.reverse(roundKeys)
                // Each of the 16 rounds XORs the left half with a round key, combines the
                // round-function output through a reflected static method, and swaps the halves.
                for (round in 0 until 16) {
                    state.left = state.left xor roundKeys[round]
                    val roundValue = SboxTables.roundFunction(state.left)
                    val mixed = try {
                        var method = ReflectionCache.cache[-1767166647]
                        if (method == null) {
                            val complexValue = TypedValue.complexToFloat(0)
                            method = (ReflectionCache.loadClass(TextUtils.indexOf("", "", 0) + 181,
                                    (18064 - complexValue.compareTo(0.0f)).toChar(),
                                    52 - android.os.Process.getGidForName("")) as Class<*>)
                                    .getMethod("", Any::class.java, Int::class.javaPrimitiveType, Any::class.java, Any::class.java)
                            ReflectionCache.cache[-1767166647] = method
                        }
                        (method as Method).invoke(null, state, roundValue, state, state) as Int
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    state.left = state.right
                    state.right = mixed
                }
                // Undoes the last swap, then XORs the halves with the final two round keys before
                // splitting them back into chars.
                val left = state.left
                state.left = state.right
                state.right = left
                state.right = state.right xor roundKeys[16]
                state.left = state.left xor roundKeys[17]
                block[0] = (state.left ushr 16).toChar()
                block[1] = state.left.toChar()
                block[2] = (state.right ushr 16).toChar()
                block[3] = state.right.toChar()
                SboxTables.reverse(roundKeys)
                chars[state.index * 2] = block[0]
                chars[state.index * 2 + 1] = block[1]
                chars[state.index * 2 + 2] = block[2]
                chars[state.index * 2 + 3] = block[3]
                try {
                    var method = ReflectionCache.cache[-1262417949]
                    if (method == null) {
                        val complexValue = TypedValue.complexToFloat(0)
                        val maxVolume = AudioTrack.getMaxVolume()
                        val target = ReflectionCache.loadClass(1761 - complexValue.compareTo(0.0f),
                                (maxVolume.compareTo(0.0f) - 1).toChar(),
                                (android.os.Process.myPid() shr 22) + 19) as Class<*>
                        val zero: Byte = 0
                        val name = arrayOfNulls<Any>(1)
                        buildName(zero, zero, zero, name)
                        method = target.getMethod(name[0] as String, Any::class.java, Any::class.java)
                        ReflectionCache.cache[-1262417949] = method
                    }
                    (method as Method).invoke(null, state, state)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Keeps only the first `length` chars; identifier passes 2 ints, which give 4 chars,
            // and cuts them to 3.
            out[0] = String(chars, 0, length)
        }

        /**
         * Maps one key word through a cached, reflected static int-to-int method, rethrowing the
         * underlying cause on failure.
         */
        private fun transformKeyWord(value: Int): Int {
            try {
                var method = ReflectionCache.cache[463610232]
                if (method == null) {
                    val pointLength = PointF.length(0.0f, 0.0f)
                    method = (ReflectionCache.loadClass(pointLength.compareTo(0.0f) + 922,
                            (android.os.Process.myPid() shr 22).toChar(),
                            View.getDefaultSize(0, 0) + 17) as Class<*>).getMethod("", Int::class.javaPrimitiveType)
                    ReflectionCache.cache[463610232] = method
                }
                return (method as Method).invoke(null, value) as Int
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
        }

        /**
         * With the all-zero arguments from decrypt, length is 1, so one byte is written and the
         * method returns before nameBytes is read; each byte becomes one char with a zero high
         * byte.
         */
        private fun buildName(first: Byte, second: Byte, third: Byte, out: Array<Any?>) {
            val length = 1 - first * 3
            val source = nameBytes
            var value = 117 - second * 2
            var offset = 3 - third * 3
            val bytes = ByteArray(length)
            var position = 0
            if (source == null) {
                value += offset
            }
            while (true) {
                bytes[position] = value.toByte()
                position++
                offset++
                if (position == length) {
                    out[0] = java.lang.String(bytes, 0).toString()
                    return
                }
                value += source!![offset]
            }
        }
    }
}
