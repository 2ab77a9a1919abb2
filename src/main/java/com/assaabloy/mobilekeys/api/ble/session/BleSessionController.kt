/*
 * Coordinates a Bluetooth reader-opening session: start builds the lock service codes, scanner,
 * advertising peripheral and system listeners on the task executor, and this controller receives
 * their scan, session, advertising and Bluetooth callbacks. A scanned device passes through
 * shouldConnect and then connect, which takes the connection guard, records an ActiveSession and
 * creates the session that reports back here. Fragment, state, end-of-transaction, timeout and
 * disconnect callbacks update the active session's report and broadcast reader-connection events.
 * Stopping tears everything down, but if the guard still holds the active device, teardown waits
 * until onDisconnected releases it and queues stop again.
 */
package com.assaabloy.mobilekeys.api.ble.session

import android.content.Context
import android.os.Build
import android.os.SystemClock

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.session.central.scan.ScanListener
import com.assaabloy.mobilekeys.api.ble.session.central.scan.ScannedDevice
import com.assaabloy.mobilekeys.api.ble.session.central.scan.Scanner
import com.assaabloy.mobilekeys.api.ble.session.central.scan.impl.DefaultScanner
import com.assaabloy.mobilekeys.api.ble.session.connection.Session
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionFactory
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionListener
import com.assaabloy.mobilekeys.api.ble.session.connection.SessionPolicy
import com.assaabloy.mobilekeys.api.ble.session.connection.timer.timeout.TimeoutReason
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.Peripheral
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.PeripheralListener
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.PeripheralSettings
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.legacy.LegacyPeripheral
import com.assaabloy.mobilekeys.api.ble.session.peripheral.advertising.modern.ModernPeripheral
import com.assaabloy.mobilekeys.api.ble.session.registry.ReaderRegistry
import com.assaabloy.mobilekeys.api.filelogger.Log4KeysLogger
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import com.assaabloy.mobilekeys.api.internal.ReflectionCache as ClassTable
import com.assaabloy.mobilekeys.api.internal.ConnectionGuard
import com.assaabloy.mobilekeys.api.internal.InternalMobileKeys
import com.assaabloy.mobilekeys.api.internal.broadcast.EventBroadcaster
import com.assaabloy.mobilekeys.api.internal.executor.TaskExecutor
import com.assaabloy.mobilekeys.api.internal.monitor.SystemStateMonitor
import com.assaabloy.mobilekeys.api.internal.statistics.SessionStatistics
import com.assaabloy.mobilekeys.api.internal.util.StatisticsReporter

class BleSessionController(
    private val executor: TaskExecutor,
    private val peripheralSettings: PeripheralSettings,
    private val sessionFactory: SessionFactory,
    private val sessionPolicy: SessionPolicy,
    private val readerRegistry: ReaderRegistry
) : BluetoothStateChangeReceiver.BluetoothStateChangedListener, ReaderConnectionListener, ScanListener,
    SessionListener, PeripheralListener, SystemStateMonitor.Listener {

    override fun onCentralDisconnected() {
        logger.debug("".intern())
    }

    override fun onCentralConnected() {
        logger.debug("".intern())
    }

    /**
     * Null until start's queued task runs; the event broadcaster and the NFC check in
     * onNfcAvailable both read it.
     */
    private var context: Context? = null
    private lateinit var statisticsReporter: StatisticsReporter
    private var stateReceiver: BluetoothStateChangeReceiver? = null
    private var peripheral: Peripheral? = null
    private var receiverMonitor: SystemStateMonitor? = null
    private lateinit var scanner: Scanner
    private lateinit var lockServiceCodes: LockServiceCodes
    private var activeSession: ActiveSession? = null
    private var scanConfiguration: ScanConfiguration? = null

    /**
     * Set only when start is called while the executor is busy, and cleared by a completed
     * stopInternal; pending follows the same pattern for resetScan.
     */
    private var startRequested = false
    private var pending = false
    /**
     * Set when a stop must wait for a connected reader; stopInternal never clears it, only a later
     * start does.
     */
    private var stopping = false
    private var stopCallback: (() -> Unit)? = null
    /**
     * Elapsed-realtime stamp taken at each resetScan and passed with the session report to
     * statistics; it stays 0 if no reset has happened.
     */
    private var lastSessionTime: Long = 0

    // The logger factory is looked up reflectively
    private val logger: Log4KeysLogger = try {
        (ClassTable.resolve(752, 0.toChar(), 43) as Class<*>)
            .getMethod("", Class::class.java)
            .invoke(null, BleSessionController::class.java) as Log4KeysLogger
    } catch (e: Throwable) {
        // Unwraps the reflective call's wrapped exception so the underlying cause propagates and
        // construction of the controller fails.
        throw e.cause ?: e
    }

    private val isNfcAttemptEnabled: Boolean
        get() {
            // Reads the NFC parameters from the API singleton on every access, so changes to the
            // predicate are seen on the next check.
            return nfcParameters.attemptNfcPredicate().attemptNfc()
        }

    fun start(context: Context, config: ScanConfiguration) {
        // The flag is raised synchronously so isStartRequested reports true even before the queued
        // task runs.
        if (!executor.isIdle()) {
            startRequested = true
        }

        executor.execute {
            logger.info("".intern())
            this.context = context
            stopping = false
            scanConfiguration = config

            // The codes come from the singleton's own scan configuration rather than the config
            // argument, and only the map keys are kept, in the map's iteration order.
            val lockServiceCodeUuids = MobileKeysApi.getInstance().readerConnectionController
                .scanConfiguration.lockServiceCodeUuids().keys.toList()
            // Built before the scanner and peripheral because both constructors take it.
            lockServiceCodes = LockServiceCodes(lockServiceCodeUuids)
            scanner = DefaultScanner(context, executor, lockServiceCodes, config, this)

            // Throws inside the queued task if the mobile keys instance is not an
            // InternalMobileKeys, before any peripheral or receiver is set up.
            statisticsReporter = StatisticsReporter(internalMobileKeys!!.getStatistics())

            // Android 13 (API 33) and later get the modern advertiser; older versions get the
            // legacy one, and either is started right away.
            peripheral = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ModernPeripheral(executor, context, this, lockServiceCodes)
                } else {
                    LegacyPeripheral(executor, context, this, lockServiceCodes)
                }.apply {
                    start()
                }

            receiverMonitor = SystemStateMonitor(context, this).apply { start() }

            // Registered last, so Bluetooth state callbacks arrive only after the scanner and
            // peripheral exist.
            stateReceiver = BluetoothStateChangeReceiver(this, context).apply { register() }
        }
    }

    fun stop(completion: (() -> Unit)? = null) {
        executor.execute { stopInternal(completion) }
    }

    private fun stopInternal(completion: (() -> Unit)?) {
        // The monitor and receiver are released even when teardown is deferred, so no NFC or
        // Bluetooth callbacks arrive during the wait.
        receiverMonitor?.stop()
        stateReceiver?.unRegister()

        val currentSession = activeSession
        if (currentSession != null && connectionGuard().isHeld(currentSession.device)) {
            // A reader is still connected: the stop is finished once it disconnects
            if (stopping) {
                logger.debug("".intern())
                // A repeated stop while already waiting keeps the first stored callback and only
                // fills an empty slot.
                stopCallback = stopCallback ?: completion
                return
            }
            logger.debug("".intern())
            stopping = true
            stopCallback = completion
            return
        }

        // Guards against stop being queued before any start has set the scanner.
        if (this::scanner.isInitialized) {
            scanner.stopScan()
        }
        logger.info("".intern())
        peripheral?.let {
            it.stop()
            peripheral = null
        }

        // A callback stored during a deferred stop takes priority; in that case the completion
        // passed to this call is not invoked.
        val deferredCallback = stopCallback
        stopCallback = null
        if (deferredCallback != null) {
            deferredCallback.invoke()
        } else {
            completion?.invoke()
        }
        startRequested = false
        pending = false
    }

    fun isStartRequested(): Boolean {
        return startRequested
    }

    /**
     * Expects start to have been queued earlier, since the task reads the lateinit scanner that
     * start assigns.
     */
    fun resetScan() {
        if (!executor.isIdle()) {
            pending = true
        }

        executor.execute {
            logger.info("".intern())
            val currentScanner = scanner
            // Clears the previous session before rescanning, so late callbacks for it find no
            // active session.
            activeSession = null
            lastSessionTime = SystemClock.elapsedRealtime()
            currentScanner.startScan()
        }
    }

    /**
     * Runs directly on the calling thread, not through the executor.
     */
    fun pause() {
        peripheral?.pause()
        if (this::scanner.isInitialized) {
            scanner.pauseScan()
        }
    }

    val isScanning: Boolean
        get() {
            if (this::scanner.isInitialized) {
                return scanner.isScanning()
            }
            return false
        }

    val isPending: Boolean
        get() = pending

    /**
     * Only dual mode consults the registry; there an unknown address gives false, while every
     * other mode reports support.
     */
    override fun isEnhancedTapSupported(address: String): Boolean {
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL) {
            return readerRegistry.readers()?.findByAddress(address)?.isEnhancedTapSupported ?: false
        }
        return true
    }

    override fun onSendingFragment(data: ByteArray) {
        // Fragment callbacks are dropped silently when no session is active.
        activeSession?.report?.sendingFragment(data)
    }

    override fun onFragmentReceived(data: ByteArray) {
        activeSession?.report?.fragmentReceived(data)
    }

    override fun onEotReceived(data: ByteArray) {
        val currentSession = activeSession
        if (currentSession == null) {
            logger.error("".intern())
            return
        }

        // The parsed status decides the event: SUCCESS broadcasts a closed event with the payload
        // and opening type, any other status a failed event carrying that status.
        val eotStatus = EotMessage(data)
        currentSession.report.onEotReceived(eotStatus)

        if (eotStatus.status == OpeningStatus.SUCCESS) {
            onReaderConnectionClosed(currentSession.action.reader(), OpeningResult(eotStatus.status, eotStatus.payload, currentSession.action.openingType()))
        } else {
            onReaderConnectionFailed(currentSession.action.reader(), currentSession.action.openingType(), eotStatus.status)
        }

        // Statistics are reported for every end-of-transaction, successful or not.
        statisticsReporter.reportSession(currentSession.report, lastSessionTime)
    }

    override fun shouldConnect(device: ScannedDevice): Boolean {
        // A device missing from the registry is described by a ScannedReader built from its
        // address, name and the first service code.
        val reader: Reader = readerRegistry.readers()?.findByAddress(device.address())
            ?: ScannedReader(device.address(), device.getName(), lockServiceCodes.serviceCode())
        val attemptBlePredicate = scanConfiguration?.attemptBlePredicate()
        if (attemptBlePredicate != null) {
            return attemptBlePredicate.attemptBle(reader, OpeningType.PROXIMITY_ENHANCED)
        }
        return ScanConfiguration.DEFAULT_ATTEMPT_BLE
    }

    override fun connect(device: ScannedDevice): Session? {
        // If the guard is already held for this device or another, no session is created and the
        // scanner receives null.
        if (!connectionGuard().acquire(device)) {
            return null
        }

        val reader: Reader = readerRegistry.readers()?.findByAddress(device.address())
            ?: ScannedReader(device.address(), device.getName(), lockServiceCodes.serviceCode())

        val action: OpeningTriggerAction = OpeningTriggerAction.openReader(reader, OpeningType.PROXIMITY_ENHANCED)
        // Replaces any previous active session; its device is later compared by identity in
        // onDisconnected.
        activeSession = ActiveSession(device, action, BleSessionReport(action))

        val stats = statisticsReporter
        // Both phases are recorded back to back, reader selection first, before the session
        // exists.
        stats.tracker.record(SessionStatistics.Phase.READER_SELECTED)
        stats.tracker.record(SessionStatistics.Phase.CONNECTION_STARTED)

        logger.debug("".intern(), device.address())
        // The opened event is broadcast before the session object is created.
        onReaderConnectionOpened(action.reader(), action.openingType())

        return sessionFactory.createSession(lockServiceCodes, this, executor, sessionPolicy)
    }

    override fun onSessionStateChanged(state: SessionState) {
        val session = activeSession
        if (session == null) {
            logger.error("".intern())
            return
        }

        // A closed state finishes the report and is not logged as an event.
        if (state == SessionState.CLOSED) {
            session.report.onClose()
            return
        }

        val name = state.name
        // Turns an enum name into sentence case, for example a name AB_CD becomes "Ab cd".
        val readableName = name[0].toString().uppercase() + name.drop(1).lowercase().replace('_', ' ')
        session.report.logEvent("".intern() + readableName)
    }

    override fun onDisconnected(device: ScannedDevice?, state: SessionState) {
        val deviceDescription = DeviceFormatter.describe(device)
        logger.debug("".intern(), deviceDescription)

        val currentSession = activeSession ?: return
        currentSession.report.onDisconnect(state)
        // Identity comparison: only the exact device object stored by connect releases the guard.
        if (device === currentSession.device) {
            connectionGuard().release(device)
            // Finish a stop that was waiting for this reader to disconnect
            if (stopping) {
                // Re-queues a stop whose stopInternal now finds the guard released and completes
                // teardown, invoking the stored callback.
                stop()
            }
        }
    }

    override fun onTimeout(reason: TimeoutReason) {
        peripheral?.reset()
        activeSession?.report?.onTimeout(reason)
        // Without an active session the failed event carries a null reader and opening type.
        onReaderConnectionFailed(activeSession?.action?.reader(), activeSession?.action?.openingType(), OpeningStatus.TIMED_OUT)
    }

    override fun onAdvertisingStarted() {
        logger.debug("".intern())
    }

    override fun onAdvertisingStopped() {
        logger.debug("".intern())
    }

    override fun onAdvertisingFailed() {
        logger.debug("".intern())
    }

    override fun onNfcDisabled() {
        logger.debug("".intern())
    }

    // Leaves BLE to NFC when every enhanced-tap reader prefers an NFC tap
    override fun onNfcAvailable() {
        // Stops only when all four conditions hold: dual mode, NFC host card emulation enabled,
        // the NFC predicate allowing an attempt, and hasNfcTapReaders.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL
            && NfcSupportHelper.isNfcHceEnabled(context)
            && isNfcAttemptEnabled
            && hasNfcTapReaders()) {
            stop()
        }
    }

    override fun onBluetoothEnabled() {
        // Only peripheral mode restarts here; dual mode was fully stopped on disabling and needs a
        // new start.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            peripheral?.start()
            if (this::scanner.isInitialized) {
                scanner.startScan()
            }
        }
    }

    override fun onBluetoothDisabling() {
        // Dual mode tears everything down, including the listeners, with no completion callback.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL) {
            stop()
            return
        }

        if (scanConfiguration?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            // Peripheral mode keeps its listeners registered and the peripheral reference, so
            // onBluetoothEnabled can restart both.
            peripheral?.stop()
            if (this::scanner.isInitialized) {
                scanner.stopScan()
            }
        }
    }

    override fun onBluetoothDisabled() {
    }

    override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) {
        val connectionOpenedEvent = ReaderConnectionEvents.opened(reader, openingType)
        // Uses whatever context start stored; before start it is still null.
        EventBroadcaster.getInstance(context).broadcast(connectionOpenedEvent)
    }

    override fun onReaderConnectionClosed(reader: Reader?, openingResult: OpeningResult) {
        val connectionClosedEvent = ReaderConnectionEvents.closed(reader, openingResult)
        EventBroadcaster.getInstance(context).broadcast(connectionClosedEvent)
    }

    override fun onReaderConnectionFailed(reader: Reader?, openingType: OpeningType?, openingStatus: OpeningStatus) {
        val connectionFailedEvent = ReaderConnectionEvents.failed(reader, openingType, openingStatus)
        EventBroadcaster.getInstance(context).broadcast(connectionFailedEvent)
    }

    private val nfcParameters: NfcParameters
        get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    /**
     * Null when the mobile keys instance is some other implementation.
     */
    private val internalMobileKeys: InternalMobileKeys?
        get() = mobileKeys as? InternalMobileKeys

    private fun hasNfcTapReaders(): Boolean {
        val readers = readerRegistry.readers()?.allReaders() ?: return false
        val nfcReaders = readers.filter { it.isEnhancedTapSupported }
        // For example, readers A (enhanced tap, prefers NFC) and B (no enhanced tap) give true; if
        // A did not prefer NFC, or no reader supports enhanced tap, the result is false.
        return nfcReaders.isNotEmpty() && nfcReaders.all { it.isNfcTapPreferred }
    }

    // The accessor is looked up reflectively on the mobile keys instance
    private fun connectionGuard(): ConnectionGuard {
        val keys = mobileKeys
        return try {
            (ClassTable.resolve(45, 38409.toChar(), 44) as Class<*>)
                .getMethod("")
                .invoke(keys) as ConnectionGuard
        } catch (e: Throwable) {
            // As with the logger lookup, the cause of a failed reflective call is rethrown to the
            // caller.
            throw e.cause ?: e
        }
    }

    /**
     * Ties the connected device, used for the guard and the disconnect identity check, to the
     * action that supplies reader and opening type for events and to the report that collects the
     * session log.
     */
    private data class ActiveSession(val device: Device, val action: OpeningTriggerAction, val report: BleSessionReport)
}
