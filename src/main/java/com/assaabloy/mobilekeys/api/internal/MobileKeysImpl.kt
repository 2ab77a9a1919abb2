/*
 * Serves the SDK's entry points. Endpoint operations (startup, setup, update and unregister) go
 * through run, which posts them to a lazily created looper queue and delivers their
 * CallbackResult, turning any throwable into an INTERNAL_ERROR result. Endpoint info and key
 * listing run on the caller's thread against the secure element session that wraps a
 * CardSimulator. Setup, update and unregister need the data store that applicationStartup opens,
 * and each endpoint operation reads endpoint info through snapshot. HCE and scanning are switched
 * on as Android components.
 */
package com.assaabloy.mobilekeys.api.internal

import android.app.Notification
import android.content.Context
import android.content.Intent
import com.assaabloy.mobilekeys.api.ApiConfiguration
import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysCallback
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.session.ForegroundScanService
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.internal.eligibility.DataStore
import com.assaabloy.mobilekeys.api.internal.eligibility.DeviceInfoStore
import com.assaabloy.mobilekeys.api.internal.endpoint.EndpointInfoLoader
import com.assaabloy.mobilekeys.api.internal.endpoint.MobileKeyLister
import com.assaabloy.mobilekeys.api.internal.endpoint2.DeviceSnapshot
import com.assaabloy.mobilekeys.api.internal.endpoint2.InvitationRedeemer
import com.assaabloy.mobilekeys.api.internal.endpoint2.UpdateOperation
import com.assaabloy.mobilekeys.api.internal.events.LooperExecutor
import com.assaabloy.mobilekeys.api.internal.http.KeyRecord
import com.assaabloy.mobilekeys.api.internal.http.KeyStorage
import com.assaabloy.mobilekeys.api.internal.http.OkHttpApiClient
import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession
import com.assaabloy.mobilekeys.api.internal.statistics.StatisticsCollector
import com.assaabloy.mobilekeys.api.internal.task.CallableTask
import com.assaabloy.mobilekeys.api.internal.task.CallbackResult
import com.assaabloy.mobilekeys.api.internal.task.Redeemer
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import com.assaabloy.seos.access.SessionException
import com.garvira.session.CardSimulator
import java.util.Queue

/**
 * The SDK's [com.assaabloy.mobilekeys.api.MobileKeys] and [ReaderConnectionController], as
 * [com.assaabloy.mobilekeys.api.MobileKeysApi.initialize] creates them: operations run one at a time on
 * the task queue and answer their callback; endpoint info and keys are read from the secure element,
 * which is the card simulator here.
 */
class MobileKeysImpl(
    private val context: Context,
    private val apiConfiguration: ApiConfiguration,
    private val scanConfiguration: ScanConfiguration
) : InternalMobileKeys(), ReaderConnectionController {

    private val statistics = StatisticsCollector()
    private val secureElement = SeosSecureElementSession(CardSimulator())
    private var taskQueue: LooperExecutor? = null
    /**
     * Stays null until applicationStartup's task runs; until then, the tasks that use it with !!
     * throw, and run reports that as a failure.
     */
    private var dataStore: DataStore? = null

    override fun getStatisticsCollector(): StatisticsCollector = statistics

    override fun getSecureElement(): SeosSecureElementSession = secureElement

    /** Opens the device's data store, which the endpoint operations keep using. */
    override fun applicationStartup(callback: MobileKeysCallback) = run(callback) {
        // The store is set when the task runs, not when applicationStartup returns, so other
        // operations must wait for its callback.
        dataStore = DeviceInfoStore(context)
        CallbackResult(callback)
    }

    override fun endpointSetup(callback: MobileKeysCallback, invitationCode: String, configuration: EndpointSetupConfiguration) =
        run(callback) {
            // Setup always targets the PROD environment, and the HTTP client is given only that
            // environment.
            val environment = Environment.PROD
            @Suppress("UNCHECKED_CAST")
            InvitationRedeemer(
                KeyStorage(context) as Queue<KeyRecord>, environment, OkHttpApiClient(listOf(environment)),
                invitationCode, callback, snapshot(), statistics, dataStore!!
            ).redeem()
        }

    override fun endpointUpdate(callback: MobileKeysCallback) = run(callback) {
        UpdateOperation(OkHttpApiClient(listOf(Environment.PROD)), callback, snapshot()).redeem()
    }

    /** Forgets the endpoint's stored URL and device id. */
    override fun unregisterEndpoint(callback: MobileKeysCallback) = run(callback) {
        dataStore!!.storeSetting(null)
        dataStore!!.clearUuid()
        CallbackResult(callback)
    }

    /**
     * Reads the secure element on every call, so it can throw a MobileKeysException like
     * getEndpointInfo.
     */
    override fun isEndpointSetupComplete(): Boolean = getEndpointInfo().isPersonalized

    /**
     * Before startup the loader gets a null data store.
     */
    override fun getEndpointInfo(): EndpointInfo = seos { EndpointInfoLoader(secureElement, dataStore, null).readEndpointInfo() }

    override fun listMobileKeys(): List<MobileKey> = seos { MobileKeyLister(secureElement).listKeys() }

    override fun enableHce() = AndroidComponentUtil.toggleComponent(context, HceService::class.java, true)

    override fun startForegroundScanning(notification: Notification) {
        // The component is enabled before the service is started so that the intent has a target;
        // the notification travels as an extra.
        AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, true)
        context.startForegroundService(
            Intent(context, BleScanService::class.java).putExtra(ForegroundScanService.FOREGROUND_NOTIFICATION, notification)
        )
    }

    override fun stopScanning() = ForegroundScanService.internalStopScanning(context)

    override fun getNfcParameters(): NfcParameters = apiConfiguration.nfcParameters

    override fun getScanConfiguration(): ScanConfiguration = scanConfiguration

    /**
     * Builds a fresh snapshot per operation, reading endpoint info at that moment; a
     * SessionException there ends up as an INTERNAL_ERROR through run.
     */
    private fun snapshot() = DeviceSnapshot(dataStore!!, secureElement, getEndpointInfo())

    /** Runs the operation as a task on the queue; a task that cannot run answers the callback as failed. */
    private fun run(callback: MobileKeysCallback, operation: Redeemer) {
        try {
            // The first run creates the queue, and every later run reuses it.
            val queue = taskQueue ?: LooperExecutor.create("MobileKeys").also { taskQueue = it }
            queue.execute {
                // The operation's result must be a CallbackResult; anything else fails the cast
                // and is reported through fail.
                try {
                    (CallableTask({}, operation).call().result as CallbackResult).deliver()
                } catch (e: Throwable) {
                    fail(callback, e)
                }
            }
        } catch (e: Throwable) {
            // Covers failing to create the queue or to post the task; the callback is then
            // answered on the caller's thread.
            fail(callback, e)
        }
    }

    /**
     * Every failure becomes INTERNAL_ERROR, with the throwable as its cause.
     */
    private fun fail(callback: MobileKeysCallback, e: Throwable) =
        CallbackResult(callback, ApiException(InternalErrorCode.INTERNAL_ERROR, e)).deliver()

    /**
     * Only SessionException is converted; other exceptions reach the caller unchanged.
     */
    private fun <T> seos(read: () -> T): T = try {
        read()
    } catch (e: SessionException) {
        throw MobileKeysException(e.message, MobileKeysApiErrorCode.INTERNAL_ERROR, e, null)
    }
}
