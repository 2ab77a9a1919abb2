/*
 * Reads a Seos endpoint's identity data over a secure-element session and turns it into an
 * EndpointInfo. readEndpointInfo opens a session, buildEndpointInfo runs two Seos object reads and
 * checks each result, and resolveEnvironment matches the environment code stored on the endpoint
 * with the configured one. The error texts for those checks are built at run time by decodeString
 * from static tables and keys set up in the static initializer. decodeString, decodeName and the
 * shared ReflectionCache.methods map find helper methods reflectively and cache them under integer
 * keys.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint;

import android.graphics.Color;
import android.graphics.PointF;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.EndpointInfoImpl;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.ResponseData;
import com.assaabloy.mobilekeys.api.internal.endpoint2.EnvironmentMapper;
import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession;
import com.assaabloy.mobilekeys.api.internal.eligibility.DataStore;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.ResultChecker;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.selvarel.stream.Symbol;

import java.lang.reflect.Method;

/**
 * Final and stateful only through three constructor-supplied collaborators; the static tables are
 * shared by every instance and filled once at class load.
 */
public final class EndpointInfoLoader {

    /**
     * Configured target environment; may be null, which resolveEnvironment treats as "accept
     * whatever the endpoint reports" except for code 4.
     */
    private final Environment environment;
    /**
     * Supplies the stored setting and is itself handed to EndpointInfoImpl, so the result keeps a
     * live link to it.
     */
    private final DataStore endpointSource;
    /**
     * Opens sessions to the secure element; each session this class opens is closed in
     * readEndpointInfo's finally block.
     */
    private final SeosSecureElementSession sessionOpener;

    static {
        // stringSeed is first zeroed, then initDataBytes overwrites it with 147, so after class
        // load stringSeed is 147, not 0.
        stringSeed = 0;
        initDataBytes();
        decodeKey = -1295876407;
        charKey = 1323303213;
        indexKey = 1176043099;
        stringTable = new byte[]{};
    }

    /**
     * Stores the collaborators as given; no null checks happen here.
     */
    public EndpointInfoLoader(SeosSecureElementSession sessionOpener, DataStore endpointSource, Environment environment) {
        this.sessionOpener = sessionOpener;
        this.endpointSource = endpointSource;
        this.environment = environment;
    }

    /**
     * Returns a fully populated EndpointInfo or throws; the session is closed on both paths.
     */
    public EndpointInfo readEndpointInfo() throws SessionException {
        Session session = null;
        try {
            try {
                // The admin parameters are tried first; only a SessionException triggers the
                // fallback, and a SessionException from the fallback propagates to the caller.
                session = sessionOpener.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            } catch (SessionException e) {
                // Fall back to an empty Seos selection with the Genesis privacy keyset
                session = sessionOpener.openSession(new SessionParameters.Builder()
                        .setSelection(Select.selectEmptySeos())
                        .setPrivacyKeyset(new GenesisPrivacyKeyset())
                        .build());
            }
            // Building happens inside the try so the finally can close the session after all
            // commands have run.
            return buildEndpointInfo(session);
        } finally {
            // session stays null when both open attempts fail, so close is skipped and the
            // original exception surfaces.
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Runs the endpoint-parameters read before the data-object read; both results must pass
     * ResultChecker before any parsing, and missing endpoint parameters end in a
     * SecureElementException.
     */
    private EndpointInfo buildEndpointInfo(Session session) {
        Environment environment;
        ResponseData responseData;

        // Executed first, but its response data is only inspected at the end, after the data
        // object has been parsed.
        CommandResult endpointParameterResult = session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        float complexToFloat = TypedValue.complexToFloat(0);
        Object[] checkMessage = new Object[1];
        // The failure text is produced into checkMessage before the check, so it exists whether or
        // not the result succeeded.
        decodeString((complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 64848032,
                -68 - (ViewConfiguration.getJumpTapTimeout() >> 16),
                (byte) Gravity.getAbsoluteGravity(0, 0),
                (short) ((ViewConfiguration.getMinimumFlingVelocity() >> 16) - 44),
                -150535989 - (ViewConfiguration.getScrollBarSize() >> 8),
                checkMessage);
        // Throws from here with the decoded text if the endpoint-parameters command failed, so the
        // second command is not sent.
        ResultChecker.requireSuccess(endpointParameterResult, ((String) checkMessage[0]).intern());

        // Reads the data object under ResponseData.DATA_OBJECT_TAG, which holds the environment
        // code checked below.
        CommandResult dataObjectResult = session.execute(Commands.getSeosObject(SeosObjects.dataObject(ResponseData.DATA_OBJECT_TAG)));
        Object[] dataObjectMessage = new Object[1];
        decodeString(View.MeasureSpec.makeMeasureSpec(0, 0) + 64848032,
                -69 - ExpandableListView.getPackedPositionChild(0L),
                (byte) (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                (short) (-59 - TextUtils.getTrimmedLength("")),
                -150535972 - (ViewConfiguration.getWindowTouchSlop() >> 8),
                dataObjectMessage);
        ResultChecker.requireSuccess(dataObjectResult, ((String) dataObjectMessage[0]).intern());
        // A successful read without payload is allowed: ResponseData.DEFAULT is used and
        // environment resolution is skipped, leaving environment null.
        if (dataObjectResult.hasResponseData()) {
            responseData = ResponseData.parse(((DataObject) dataObjectResult.responseData()).seosData());
            environment = resolveEnvironment(responseData);
        } else {
            responseData = ResponseData.DEFAULT;
            environment = null;
        }

        // Unlike the data object, the endpoint parameters payload is mandatory.
        if (endpointParameterResult.hasResponseData()) {
            // The stored setting is loaded at build time, so later changes in endpointSource are
            // not reflected in this snapshot value.
            return new EndpointInfoImpl(
                    responseData,
                    environment,
                    (EndpointParameters) endpointParameterResult.responseData(),
                    session.selectionResult(),
                    endpointSource.loadSetting(),
                    endpointSource);
        } else {
            float length = PointF.length(0.0F, 0.0F);
            Object[] errorMessage = new Object[1];
            decodeString(64848041 - (ViewConfiguration.getDoubleTapTimeout() >> 16),
                    -68 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1),
                    (byte) (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                    (short) ((ViewConfiguration.getMaximumDrawingCacheSize() >> 24) - 76),
                    -150535957 - (ViewConfiguration.getTouchSlop() >> 8),
                    errorMessage);
            // Thrown after a successful command status that carried no payload.
            throw new SecureElementException(((String) errorMessage[0]).intern());
        }
    }

    /**
     * Compares the endpoint's code with the configured environment; for example configured code 2
     * and endpoint code 2 passes both checks and returns EnvironmentMapper.fromCode(2), while a
     * configured code 2 with endpoint code 3 throws.
     */
    private Environment resolveEnvironment(ResponseData responseData) {
        int code = responseData.environmentCode();
        // Any mismatch between a configured environment and the stored code is an ENDPOINT_ERROR.
        if (environment != null && environment.code() != code) {
            float length = PointF.length(0.0F, 0.0F);
            long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
            Object[] message = new Object[1];
            decodeString(64848034 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1),
                    -69 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1),
                    (byte) (ViewConfiguration.getTapTimeout() >> 16),
                    (short) (TextUtils.getCapsMode("", 0, 0) - 51),
                    -150535918 - Color.alpha(0),
                    message);
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, ((String) message[0]).intern());
        } else if (environment == null && code == 4) {
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            Object[] message = new Object[1];
            decodeString((ViewConfiguration.getKeyRepeatDelay() >> 16) + 64848034,
                    (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) - 69,
                    (byte) ExpandableListView.getPackedPositionType(0L),
                    (short) (-111 - (ViewConfiguration.getLongPressTimeout() >> 16)),
                    -150535826 - View.resolveSizeAndState(0, 0, 0),
                    message);
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, ((String) message[0]).intern());
        }
        // Reached with code 4 only when environment is non-null and its code is 4, so the
        // configured instance is returned instead of a mapped one.
        if (code == 4) {
            return environment;
        } else {
            // Every other code, with or without a configured environment, goes through the mapper.
            return EnvironmentMapper.fromCode(responseData.environmentCode());
        }
    }

    // Decodes an obfuscated string from the static tables into result[0].
    private static void decodeString(int outputSeed, int lengthSeed, byte xorKey, short charShift, int startIndex,
            Object[] result) {
        // Builds the string one char at a time: a reflected helper yields the length, the first
        // char comes from another reflected helper, and each later char adds a decoded delta to
        // the previous char.
        Symbol symbol = new Symbol();
        StringBuilder builder = new StringBuilder();
        int lengthKey = charKey;
        int length;
        try {
            // The length is derived from lengthSeed and charKey by a two-int helper, cached under
            // the same key later used for the index lookup.
            Object[] args = {lengthSeed, lengthKey};
            Object method = ReflectionCache.methods.get(-64891814);
            if (method == null) {
                int classId = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 2047;
                double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                Class<?> type = (Class<?>) ReflectionCache.loadClass(classId,
                        (char) (64427
                        - (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1)),
                        (ViewConfiguration.getDoubleTapTimeout() >> 16) + 19);
                byte zero = (byte) 0;
                Object[] name = new Object[1];
                decodeName(zero, zero, zero, name);
                method = type.getMethod((String) name[0], int.class, int.class);
                ReflectionCache.methods.put(-64891814, method);
            }
            length = (Integer) ((Method) method).invoke(null, args);
        } catch (Throwable e) {
            // Reflection wraps failures, so the cause is rethrown when present to surface the
            // helper's own exception unchecked.
            throw sneakyThrow(e.getCause() != null ? e.getCause() : e);
        }
        int padding;
        // A length of -1 switches on the recovery path below and adds one to the start position
        // through padding.
        if (length == -1) {
            padding = 1;
        } else {
            padding = 0;
        }
        if (padding != 0) {
            // Every table byte is passed through a one-int reflected helper into a new array; only
            // the local reference changes, stringTable keeps its contents.
            byte[] table = stringTable;
            if (table != null) {
                int size = table.length;
                byte[] decoded = new byte[size];
                for (int n = 0; n < size; n++) {
                    byte value = table[n];
                    byte mapped;
                    try {
                        Object[] args = {(int) value};
                        Object method = ReflectionCache.methods.get(-1635358463);
                        if (method == null) {
                            Class<?> type = (Class<?>) ReflectionCache.loadClass(1389
                                    - KeyEvent.keyCodeFromString(""), (char) TextUtils.getTrimmedLength(""),
                                    (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 24);
                            // With stringSeed at 147, first is 147 & 5 = 1 and second is 0, so
                            // decodeName receives a zero third argument and yields a one-char
                            // name.
                            byte first = (byte) (stringSeed & 5);
                            byte second = (byte) (first - 1);
                            Object[] name = new Object[1];
                            decodeName(first, second, second, name);
                            method = type.getMethod((String) name[0], int.class);
                            ReflectionCache.methods.put(-1635358463, method);
                        }
                        mapped = (Byte) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        throw sneakyThrow(e.getCause() != null ? e.getCause() : e);
                    }
                    decoded[n] = mapped;
                }
                table = decoded;
            }
            if (table != null) {
                byte[] source = stringTable;
                int offset = indexKey;
                int index;
                try {
                    // The start offset in the table is computed from startIndex and indexKey by
                    // the same cached two-int helper used for the length.
                    Object[] args = {startIndex, offset};
                    Object method = ReflectionCache.methods.get(-64891814);
                    if (method == null) {
                        int classId = TextUtils.indexOf("", "", 0) + 2047;
                        char classKey = (char) (64427 - Color.argb(0, 0, 0, 0));
                        long uptimeMillis = SystemClock.uptimeMillis();
                        Class<?> type = (Class<?>) ReflectionCache.loadClass(classId, classKey,
                                (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 18);
                        byte zero = (byte) 0;
                        Object[] name = new Object[1];
                        decodeName(zero, zero, zero, name);
                        method = type.getMethod((String) name[0], int.class, int.class);
                        ReflectionCache.methods.put(-64891814, method);
                    }
                    index = (Integer) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    throw sneakyThrow(e.getCause() != null ? e.getCause() : e);
                }
                // The new length is the table byte at that offset plus the unmasked charKey,
                // narrowed to a byte.
                length = (byte) ((byte) (int) (source[index] ^ 0xfdcebb714ee0016eL)
                        + (int) (charKey ^ 0xfdcebb714ee0016eL));
            } else {
                // Without a byte table the same length formula reads from shortTable and narrows
                // to a short.
                length = (short) ((short) (int) (shortTable[startIndex + (int) (indexKey ^ 0xfdcebb714ee0016eL)] ^ 0xfdcebb714ee0016eL)
                        + (int) (charKey ^ 0xfdcebb714ee0016eL));
            }
        }
        // A non-positive length leaves builder empty, so result[0] becomes an empty string.
        if (length > 0) {
            // Characters are read backwards, so the position starts at the last needed slot,
            // offset by the unmasked indexKey and padding.
            symbol.position = startIndex + length - 2 + (int) (indexKey ^ 0xfdcebb714ee0016eL) + padding;
            int outputKey = decodeKey;
            Object appended;
            try {
                // The helper receives symbol and builder, sets symbol.current and returns the
                // builder, which is why its result is cast and appended to.
                Object[] args = {symbol, outputSeed, outputKey, builder};
                Object method = ReflectionCache.methods.get(466111261);
                if (method == null) {
                    method = ((Class<?>) ReflectionCache.loadClass(2535
                            - TextUtils.getOffsetAfter("", 0), (char) (TextUtils.indexOf("", '0') + 10580),
                            19 - TextUtils.indexOf("", "")))
                            .getMethod("", Object.class, int.class, int.class, Object.class);
                    ReflectionCache.methods.put(466111261, method);
                }
                appended = ((Method) method).invoke(null, args);
            } catch (Throwable e) {
                throw sneakyThrow(e.getCause() != null ? e.getCause() : e);
            }
            ((StringBuilder) appended).append(symbol.current);
            symbol.previous = symbol.current;
            byte[] table = stringTable;
            if (table != null) {
                int size = table.length;
                byte[] decoded = new byte[size];
                for (int n = 0; n < size; n++) {
                    decoded[n] = (byte) (int) (table[n] ^ 0xfdcebb714ee0016eL);
                }
                table = decoded;
            }
            // Chooses per call whether deltas come from stringTable or shortTable; the choice does
            // not change within the loop.
            boolean hasByteTable = table != null;
            symbol.count = 1;
            // count starts at 1 because the first char was already appended; each pass reads one
            // masked value, adds charShift, XORs with xorKey and adds that to the previous char,
            // stepping position down by one.
            while (symbol.count < length) {
                if (hasByteTable) {
                    byte value = (byte) (int) (stringTable[symbol.position--] ^ 0xfdcebb714ee0016eL);
                    symbol.current = (char) (symbol.previous + ((byte) (value + charShift) ^ xorKey));
                } else {
                    short value = (short) (int) (shortTable[symbol.position--] ^ 0xfdcebb714ee0016eL);
                    symbol.current = (char) (symbol.previous + ((short) (value + charShift) ^ xorKey));
                }
                builder.append(symbol.current);
                symbol.previous = symbol.current;
                symbol.count++;
            }
        }
        // The output goes through the array so the caller can cast and intern it.
        result[0] = builder.toString();
    }

    /**
     * Called only from the static initializer, which is why stringSeed ends up 147.
     */
    static void initDataBytes() {
        dataBytes = new byte[]{};
        stringSeed = 147;
    }

    // Decodes a reflective method name from dataBytes into result[0].
    private static void decodeName(byte first, int second, int third, Object[] result) {
        // The name has third * 4 + 1 chars; it starts at first * 2 + 118 and each next char
        // subtracts the next dataBytes entry from the running value, beginning at index second * 3
        // + 4.
        int index = second * 3 + 4;
        byte[] data = dataBytes;
        int last = third * 4;
        int value = first * 2 + 118;
        byte[] chars = new byte[last + 1];
        int position;
        if (data == null) {
            position = 0;
            value += -last;
            index++;
        } else {
            position = 0;
        }
        while (true) {
            chars[position] = (byte) value;
            // With third 0, last is 0, so one byte is stored and the method returns before
            // touching dataBytes.
            if (position == last) {
                // The high-byte constructor turns each byte into a char with a zero high byte.
                result[0] = new String(chars, 0);
                return;
            }
            position++;
            value += -data[index];
            index++;
        }
    }

    /**
     * Lets a checked Throwable escape without a throws clause: the cast to T is erased, and the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Fallback source for lengths and deltas, read only when stringTable is null.
     */
    private static short[] shortTable;
    /**
     * Delta source for decodeName; set by initDataBytes.
     */
    private static byte[] dataBytes;
    private static int stringSeed;
    /**
     * Passed to the first-char helper in decodeString.
     */
    private static int decodeKey;
    /**
     * Used both as the second argument of the length lookup and, masked, as an addend when
     * deriving a length.
     */
    private static int charKey;
    /**
     * Added, masked, to start positions and passed to the index lookup.
     */
    private static int indexKey;
    /**
     * Primary delta source for decodeString, read from the high end downwards.
     */
    private static byte[] stringTable;
}
