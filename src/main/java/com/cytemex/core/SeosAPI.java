/*
 * Bridges JavaScript to a mobile-keys SDK. It initializes the SDK, sets up or updates an endpoint
 * from an invitation code, lists keys, and runs BLE scanning whose reader events go back to
 * JavaScript. Most results and all log lines go to JavaScript as device events, while the endpoint
 * queries answer through promises. The SDK reports transactions to this object's
 * MobileKeysCallback methods, and the action field records which one was started so the shared
 * completion handler can chain the next step: setup is followed by update, and update by a key
 * listing.
 */
package com.cytemex.core;

import android.content.Context;
import android.os.Vibrator;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.hce.NfcConfiguration;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * React Native bridge to the {@link MobileKeysApi}.
 */
public class SeosAPI extends ReactContextBaseJavaModule implements MobileKeysCallback {

    /**
     * Static, so every instance shares it and each constructor overwrites it with its own context;
     * sendEvent and the scanning code read it.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Assigned only in start, so start must run before setupEndpoint, updateEndpoint and
     * listMobileKeys, which use it without a null check.
     */
    private MobileKeysApi mobileKeysApi;
    /**
     * Set by InitLock and read by setupEndpoint when it starts endpoint setup.
     */
    private String invitationCode;
    /**
     * Holds the receiver registered by startScanning, so a later startScanning or stopScanning can
     * unregister it.
     */
    private ReaderConnectionCallback readerConnectionCallback;
    /**
     * Fully qualified class name, prefixed to every log message.
     */
    private static final String TAG = SeosAPI.class.getName();
    /**
     * Records which SDK transaction this object last started; the completion and failure handlers
     * branch on it, so the routing assumes one transaction is in flight at a time.
     */
    private ACTION action;

    SeosAPI(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name.
        return "SeosAPI";
    }

    @ReactMethod
    public String getSDKVersion() {
        return "7.4.7";
    }

    @ReactMethod
    public String getApplicationID() {
        return "APPLICATION_ID_PLACEHOLDER";
    }

    /**
     * Start Seos SDK
     *
     * @param lockInfoDetails The object that contains the lock service code
     */
    @ReactMethod
    public void start(ReadableMap lockInfoDetails) {
        // The lock service code must be decimal integer text, since Integer.parseInt below throws
        // NumberFormatException otherwise; for example "12" becomes 12 in the scan configuration.
        String lockServiceCode = lockInfoDetails.getString("lockServiceCode");
        sendLogEvent("Start with SDK Version: " + getSDKVersion() + ",Lock service code: " + lockServiceCode);
        // Stored in the field even on the early return below, so later calls can use the already
        // initialized instance.
        mobileKeysApi = MobileKeysApi.getInstance();
        // A repeated start skips configuration and application startup and reports startup success
        // at once.
        if (mobileKeysApi.isInitialized()) {
            sendLogEvent("Seos SDK is already initialized");
            sendEvent("EventSeosDidStartup", null);
            return;
        }
        final Context applicationContext = reactContext.getApplicationContext();

        // Use a tap opening trigger
        final OpeningTrigger[] openingTriggers = new OpeningTrigger[]{
                new TapOpeningTrigger(applicationContext)
        };

        final ScanConfiguration config = new ScanConfiguration.Builder(openingTriggers, Integer.parseInt(lockServiceCode))
                .setRssiSensitivity(RssiSensitivity.HIGH)
                .setScanMode(ScanMode.OPTIMIZE_PERFORMANCE)
                .setBluetoothModeIfSupported(BluetoothMode.DUAL)
                .build();
        final ApiConfiguration apiConfig = new ApiConfiguration.Builder()
                .setApplicationId(getApplicationID())
                .setApplicationDescription("ASSA ABLOY Mobile Keys")
                .setNfcParameters(new NfcConfiguration.Builder()
                        .unsafe_setAttemptNfcWithScreenOff(false)
                        .build())
                .build();

        mobileKeysApi.initialize(applicationContext, apiConfig, config);
        // initialize returns no result, so the state is checked afterwards; a failed
        // initialization throws before any event is sent or startup transaction begins.
        if (!mobileKeysApi.isInitialized()) {
            throw new IllegalStateException();
        }
        // This event's name is the sentence itself, distinct from EventSeosDidStartup, which
        // arrives only after applicationStartup completes.
        sendEvent("Seos SDK is initialized", null);
        MobileKeysApi.getInstance().getReaderConnectionController().enableHce();
        MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
        // Set before the asynchronous call so handleMobileKeysTransactionCompleted routes the
        // answer to the startup branch.
        action = ACTION.STARTUP;
        mobileKeys.applicationStartup(SeosAPI.this);
    }

    /**
     * Check if we already setup an enpoint Id
     *
     * @param promise the callback to return a bool value if Endpoint Id is already setup
     */
    @ReactMethod
    public void isEndpointSetup(Promise promise) {
        // Resolves false both before start and when the SDK throws.
        promise.resolve(isEndpointSetUpComplete());

    }

    /**
     * Get the Endpoint ID
     *
     * @param promise The callback to return the endpoint ID
     */
    @ReactMethod
    public void getEndpointId(Promise promise) {
        try {
            // Resolves the string "0" instead of rejecting, both when no endpoint is set up and
            // when reading the endpoint info throws, so callers must read "0" as no endpoint.
            if (!isEndpointSetUpComplete()) {
                promise.resolve("0");
                return;
            }
            promise.resolve(mobileKeysApi.getMobileKeys().getEndpointInfo().getSeosId());
        } catch (MobileKeysException e) {
            promise.resolve("0");
        }

    }

    /**
     * Init or update lock
     *
     * @param dataObject object with invitation code
     */
    @ReactMethod
    public void InitLock(ReadableMap dataObject) {
        sendLogEvent("InitLock");
        // Stored before branching because setupEndpoint reads it from the field; the update path
        // does not use it.
        invitationCode = dataObject.getString("invitationCode");
        // An existing endpoint is only updated; otherwise setup runs, and its completion starts an
        // update, so both paths end in the update branch of handleMobileKeysTransactionCompleted.
        if (isEndpointSetUpComplete()) {
            updateEndpoint();
        } else {
            setupEndpoint();
        }
    }

    @ReactMethod
    public void SetMobileKey(String mobileKey, Callback callback) {
        sendLogEvent("SetMobileKey");
        // Starts foreground scanning and registers the reader listeners through startScanning.
        startScanning();
    }

    /**
     * Stop opening the lock
     */
    @ReactMethod
    public void StopOpeningLock() {
        sendLogEvent("StopOpeningLock");
        stopScanning();
    }

    /**
     * Terminate the endpoint id
     */
    @ReactMethod
    public void terminateEndpoint() {
        sendLogEvent("terminateEndpoint");
        // Before start there is no SDK handle, so termination is reported as done without
        // contacting the SDK.
        if (mobileKeysApi == null) {
            sendEvent("EventSeosDidTerminateEndpoint", null);
            return;
        }
        // A separate callback keeps this transaction out of the action-based routing in this
        // object's own handlers; a failure is only logged, so JavaScript gets no termination event
        // in that case.
        mobileKeysApi.getMobileKeys().unregisterEndpoint(new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                sendLogEvent("terminateEndpoint Completed");
                sendEvent("EventSeosDidTerminateEndpoint", null);
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException exception) {
                sendLogEvent("terminateEndpoint failed");
            }
        });
    }


    /**
     * Check if endpoint set up is completed
     *
     * @return bool value if there is already a set endpoint id
     */
    public boolean isEndpointSetUpComplete() {
        boolean complete;
        // Any MobileKeysException counts as not set up, and every call emits a log event with its
        // answer, including calls from InitLock and the update handler.
        try {
            if (mobileKeysApi == null) {
                return false;
            }
            complete = mobileKeysApi.getMobileKeys().isEndpointSetupComplete();
            sendLogEvent("isEndpointSetupComplete: " + complete);
            return complete;
        } catch (MobileKeysException e) {
            sendLogEvent("isEndpointSetUpComplete: false");
            return false;
        }
    }

    /**
     * Set up endpoint
     */
    public void setupEndpoint() {
        sendLogEvent("setupEndpoint");
        action = ACTION.ENDPOINT_SETUP;

        MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
        EndpointSetupConfiguration config = new EndpointSetupConfiguration.Builder()
                .build();
        action = ACTION.ENDPOINT_SETUP;
        // The completion arrives in handleMobileKeysTransactionCompleted with action
        // ENDPOINT_SETUP, which then starts an update.
        mobileKeys.endpointSetup(this, invitationCode, config);
    }

    /**
     * update endpoint
     */
    public void updateEndpoint() {
        sendLogEvent("updateEndpoint");
        action = ACTION.ENDPOINT_UPDATE;
        // Completion lands in the ENDPOINT_UPDATE branch, which either lists keys or asks
        // JavaScript to set up an endpoint.
        mobileKeysApi.getMobileKeys().endpointUpdate(this);
    }

    /**
     * Sends the keys available for the endpoint to JS.
     */
    public void listMobileKeys() {
        sendLogEvent("listMobileKeys");

        MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
        List<MobileKey> keys;

        try {
            keys = mobileKeys.listMobileKeys();
        } catch (MobileKeysException exception) {
            sendLogEvent("Failed to list keys");
            // A failed listing becomes an empty list, so JavaScript still receives
            // EventSeosListMobileKeys, carrying an empty array.
            keys = null;
        }

        final List<MobileKey> listOfKeys = keys == null ? Collections.emptyList() : keys;

        WritableArray WritableListOfKeys = new WritableNativeArray();
        WritableMap keyDetails;

        // Each key becomes a map holding only its identifier under keyId; for example, two keys
        // yield an array of two such maps.
        for (MobileKey mobileKey : listOfKeys) {
            keyDetails = Arguments.createMap();
            keyDetails.putString("keyId", mobileKey.getIdentifier().value());
            WritableListOfKeys.pushMap(keyDetails);
        }
        sendEvent("EventSeosListMobileKeys", WritableListOfKeys);
    }

    /**
     * Convert bytes to hex format
     *
     * @param bytes the bytes to convert
     * @return hex format bytes
     */
    private String bytesToHex(byte[] bytes) {

        final byte[] HEX_ARRAY = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);

        // Two output characters per input byte.
        byte[] hexChars = new byte[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0 to 255; without it a negative byte would give a
            // negative index. For example, byte 0xA5 is -91 and masks to 165; 165 >>> 4 = 10 picks
            // 'A' and 165 & 0x0F = 5 picks '5', giving "A5".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        // The digits are ASCII, which UTF-8 decodes unchanged.
        return new String(hexChars, StandardCharsets.UTF_8);

    }

    /**
     * Starts scanning with the configuration set up during initalization, and enables HCE.
     */
    private void startScanning() {
        sendLogEvent("Starting BLE service and enabling HCE");

        final ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();
        // HCE is enabled here as well as in start, and foreground scanning is given the
        // notification built by UnlockNotification.create.
        controller.enableHce();
        controller.startForegroundScanning(UnlockNotification.create(reactContext));
        // Vibrates for 500 ms; this and the calls above sit outside the try, so their exceptions
        // reach the caller.
        Vibrator vb = (Vibrator) reactContext.getSystemService(Context.VIBRATOR_SERVICE);
        vb.vibrate(500);
        try {

            // Unregistering the previous receiver first keeps at most one listener active, so
            // repeated SetMobileKey calls do not duplicate reader events.
            if (readerConnectionCallback != null) {

                readerConnectionCallback.unregisterReceiver();
            }
            readerConnectionCallback = new ReaderConnectionCallback(reactContext);
            readerConnectionCallback.registerReceiver(new ReaderConnectionListener() {
                @Override
                public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                    sendLogEvent("SeosReaderConnectionOpened");
                    sendEvent("SeosReaderConnectionOpened", null);
                }

                @Override
                public void onReaderConnectionClosed(Reader reader, OpeningResult result) {
                    sendLogEvent("SeosReaderConnectionClosed");
                    // The closed event carries the reader's status payload as uppercase hex,
                    // converted by bytesToHex.
                    byte[] readerPayload = result.getStatusPayload();
                    String hexString = bytesToHex(readerPayload);

                    sendEvent("SeosReaderConnectionClosed", hexString);
                }

                @Override
                public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
                    sendLogEvent("SeosReaderConnectionFailed");
                    // The failed event carries the name of the OpeningStatus constant as a string.
                    sendEvent("SeosReaderConnectionFailed", openingStatus.name());
                }
            });
        } catch (Exception e) {
            // Only the listener setup is guarded; an error there is logged, and scanning keeps
            // running without listeners.
            sendLogEvent("Error to create seos lock listenners " + e.getMessage());

        }

    }

    /**
     * Stops scanning.
     */
    private void stopScanning() {
        // Stops scanning and detaches the reader listener; HCE, enabled by start and
        // startScanning, is left on.
        MobileKeysApi.getInstance().getReaderConnectionController().stopScanning();
        if (readerConnectionCallback != null) {
            readerConnectionCallback.unregisterReceiver();
        }
    }

    @Override
    public void handleMobileKeysTransactionCompleted() {
        // Called by the SDK for the applicationStartup, endpointSetup and endpointUpdate
        // transactions started with this object as callback; the action field picks the next step.
        sendLogEvent("handleMobileKeysTransactionCompleted:" + action);
        if (action == ACTION.STARTUP) {
            sendEvent("EventSeosDidStartup", null);
        } else if (action == ACTION.ENDPOINT_SETUP) {
            updateEndpoint();
        } else if (action == ACTION.ENDPOINT_UPDATE) {
            // After an update the setup state is checked again; if the endpoint is still not set
            // up, JavaScript gets EventSeoSetupEndpoint instead of a key list.
            if (!isEndpointSetUpComplete()) {
                sendEvent("EventSeoSetupEndpoint", null);
                return;
            }
            listMobileKeys();
        }

    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException ex) {
        sendLogEvent("handleMobileKeysTransactionFailed: " + ex.getErrorCode());
        // Only startup failures reach JavaScript as an event; setup and update failures appear
        // only in the log event above.
        if (action == ACTION.STARTUP) {
            sendEvent("EventSeosDidFailToStartup", null);
        }

    }

    protected void sendEvent(String eventName, Object params) {
        // Uses the static context, which comes from the most recently constructed instance.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    protected void sendLogEvent(String message) {
        WritableMap params = new WritableNativeMap();
        // For example, the message "InitLock" is sent as the fully qualified class name, a space,
        // then "InitLock", under the key message in EventSeosLog.
        params.putString("message", TAG + " " + message);
        sendEvent("EventSeosLog", params);
    }


}
