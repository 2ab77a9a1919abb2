package com.garvira.session;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;
import android.widget.Toast;

import app.util.ApiFacade;
import app.util.ArrayUtil;
import app.util.ChannelState;
import app.util.CodedException;
import app.util.Aid;
import app.util.ParamException;
import app.util.Applet;
import app.util.SecurityFault;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.selvarel.bridge.session.SessionUtil;
import com.selvarel.stream.Symbol;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CardSimulator implements SecureElementConnection {

    private static byte[] decodeTableA;
    private static int decodeOffsetA;
    private static byte[] decodeTableD;
    private static int decodeOffsetD;
    private static int seedK;
    private static byte[] tableBytes;
    private static int tableOffset;
    private static int xorSeed;
    private static short[] tableShorts;

    // Counters that only drive opaque branch conditions.
    private static int stateA;
    private static int stateB;
    private static int stateP;
    private static int stateQ;

    private static final byte[] emptyBytes;
    Aid activeKey;
    Aid previousKey;
    byte[] buffer;
    Aid lastKey;
    Applet selectedApplet;
    Map<Aid, AppletEntry> entries = new HashMap<>();
    byte[] sendBuffer = ApiFacade.newBytes((short) 256, (byte) 1);
    short bufferLength = 0;
    private byte[] statusWord = ApiFacade.newBytes((short) 2, (byte) 1);

    public static final class AppletEntry {

        Applet info;
        AppletHandle handle;
        private byte flags;

        AppletEntry(AppletHandle applet) {
            handle = applet;
            flags = 1;
        }

    }

    static {
        initDecodeD();
        stateA = 0;
        stateB = 1;
        initDecodeA();
        stateP = 0;
        stateQ = 1;
        initTables();
        emptyBytes = new byte[]{};
        int tick = stateQ + 69;
        stateP = tick % 128;
    }

    /**
     * Returns the entry registered under a key equal to the given one, or null.
     */
    public final AppletEntry findEntry(Aid key) {
        int tick = stateP + 87;
        stateQ = tick % 128;
        Iterator<Aid> iterator = entries.keySet().iterator();
        int loopTick = stateQ + 97;
        stateP = loopTick % 128;
        while (iterator.hasNext()) {
            int nextTick = stateP + 59;
            stateQ = nextTick % 128;
            if (nextTick % 2 == 0) {
                iterator.next().equals(key);
                throw null;
            }
            Aid candidate = iterator.next();
            if (!candidate.equals(key)) {
                continue;
            }
            int matchTick = stateQ + 7;
            stateP = matchTick % 128;
            if (matchTick % 2 != 0) {
                AppletEntry entry = entries.get(candidate);
                ((Object) null).hashCode();
                throw null;
            }
            return entries.get(candidate);
        }
        return null;
    }

    /**
     * Installs an applet under an AID: the applet registers itself under it while it installs.
     *
     * @return The key that selects the applet
     * @throws ParamException if the applet did not register under the AID
     */
    public final Aid install(byte[] aid, AppletHandle applet) throws ParamException {
        applet.install(aid, (short) 0, (byte) aid.length);
        Aid key = SessionUtil.lookupAid(aid, (short) 0, (byte) aid.length);
        if (key == null) {
            throw new ParamException((short) 1);
        }
        AppletEntry entry = new AppletEntry(applet);
        entry.info = SessionUtil.applets.get(key);
        entries.put(key, entry);
        return key;
    }

    /**
     * Answers a command APDU as the secure element: a SELECT by AID selects the applet installed under
     * the AID (6A82, not found, when none answers); every other command goes to the selected applet.
     */
    @Override
    public byte[] transceive(byte[] command) {
        ApduCommand apdu = new ApduCommand(command);
        if (apdu.getIns() == (byte) 0xA4 && apdu.getP1() == 0x04) {
            byte[] aid = apdu.getData();
            Session selected = connect(new Aid(aid, (short) 0, (byte) aid.length));
            return selected != null ? selected.getBytes() : new byte[]{0x6A, (byte) 0x82};
        }
        return authenticate(apdu).getBytes();
    }

    /**
     * Deselects the selected applet.
     */
    @Override
    public void close() {
        connect(null);
    }

    // Moves what the applet sent (SessionUtil.send) into the send buffer that the response is built from.
    private void takeResponse() {
        byte[] sent = SessionUtil.response.toByteArray();
        SessionUtil.response.reset();
        this.bufferLength = ArrayUtil.copy(sent, (short) 0, sendBuffer, (short) 0, (short) sent.length);
    }

    // Builds a name from the running sums of decodeTableA.
    private static void decodeName(int start, byte step, int end, Object[] result) {
        int position = start + 4;
        int value = 104 - end;
        byte[] table = decodeTableA;
        int doubled = step * 2;
        byte[] chars = new byte[1 - doubled];
        int last = 0 - doubled;
        int index = -1;
        if (table == null) {
            value = position + last;
        }
        while (true) {
            index++;
            chars[index] = (byte) value;
            if (index == last) {
                result[0] = new String(chars, 0);
                return;
            }
            position++;
            value += table[position];
        }
    }

    // Builds a name from the running differences of decodeTableD.
    private static void decodeSeries(short start, short length, short base, Object[] result) {
        int position = start * 4 + 4;
        int value = base * 2 + 118;
        int quad = length * 4;
        byte[] table = decodeTableD;
        byte[] chars = new byte[1 - quad];
        int last = 0 - quad;
        int index;
        if (table == null) {
            int next = position;
            next++;
            index = 0;
            value = -position + value;
            position = next;
        } else {
            index = 0;
        }
        while (true) {
            chars[index] = (byte) value;
            int following = index + 1;
            if (index == last) {
                result[0] = new String(chars, 0);
                return;
            }
            byte delta = table[position];
            position++;
            index = following;
            value = -delta + value;
        }
    }

    // Decodes an obfuscated string from the static tables into result[0].
    private static void decodeText(short charShift, int lookupKey, int mode, byte xorMask, int tableIndex, Object[] result) {
        try {
            Symbol symbol = new Symbol();
            StringBuilder builder = new StringBuilder();
            int seed = xorSeed;
            Throwable failure;
            invokeFailed: {
                int count;
                try {
                    Object[] args = new Object[2];
                    args[1] = seed;
                    args[0] = lookupKey;
                    Object method = ReflectionCache.cache.get(-64891814);
                    if (method == null) {
                        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                        int classId = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 2046;
                        char classKey = (char) (64427 - (ViewConfiguration.getScrollBarSize() >> 8));
                        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                        Class owner = (Class) ReflectionCache.resolve(classId, classKey,
                                18 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1));
                        byte first = (byte) 0;
                        byte second = first;
                        Object[] name = new Object[1];
                        decodeSeries(first, second, second, name);
                        method = owner.getMethod((String) name[0], int.class, int.class);
                        ReflectionCache.cache.put(-64891814, method);
                    }
                    count = (Integer) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    failure = e;
                    break invokeFailed;
                }
                int compressed;
                if (count == -1) {
                    compressed = 1;
                } else {
                    compressed = 0;
                }
                if (compressed != 0) {
                    int tick = stateA + 59;
                    stateB = tick % 128;
                    if (tick % 2 == 0) {
                        ((Object) null).hashCode();
                        throw null;
                    }
                    byte[] data = tableBytes;
                    if (data != null) {
                        int length = data.length;
                        byte[] unpacked = new byte[length];
                        for (int index = 0; index < length; index++) {
                            byte value = data[index];
                            byte byteValue;
                            try {
                                Object[] args = {(int) value};
                                Object method = ReflectionCache.cache.get(-1635358463);
                                if (method == null) {
                                    int classId = 1388 - TextUtils.lastIndexOf("", '0');
                                    long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                                    float minVolume = AudioTrack.getMinVolume();
                                    Class owner = (Class) ReflectionCache.resolve(classId,
                                            (char) (1 - (currentThreadTimeMillis < -1L ? -1
                                            : currentThreadTimeMillis == -1L ? 0 : 1)),
                                            (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 24);
                                    byte first = (byte) 0;
                                    byte second = first;
                                    Object[] name = new Object[1];
                                    decodeSeries(first, second, (byte) (second + 1), name);
                                    method = owner.getMethod((String) name[0], int.class);
                                    ReflectionCache.cache.put(-1635358463, method);
                                }
                                byteValue = (Byte) ((Method) method).invoke(null, args);
                            } catch (Throwable e) {
                                failure = e;
                                break invokeFailed;
                            }
                            unpacked[index] = byteValue;
                        }
                        data = unpacked;
                    }
                    if (data != null) {
                        byte[] source = tableBytes;
                        int offset = tableOffset;
                        int position;
                        try {
                            Object[] args = new Object[2];
                            args[1] = offset;
                            args[0] = tableIndex;
                            Object method = ReflectionCache.cache.get(-64891814);
                            if (method == null) {
                                int classId = 2047 - (ViewConfiguration.getLongPressTimeout() >> 16);
                                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                                float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                                Class owner = (Class) ReflectionCache.resolve(classId,
                                        (char) ((zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1)
                                        + 64426),
                                        19 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1));
                                byte first = (byte) 0;
                                byte second = first;
                                Object[] name = new Object[1];
                                decodeSeries(first, second, second, name);
                                method = owner.getMethod((String) name[0], int.class, int.class);
                                ReflectionCache.cache.put(-64891814, method);
                            }
                            position = (Integer) ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            failure = e;
                            break invokeFailed;
                        }
                        count = (byte) ((byte) (int) (source[position] ^ 0xfdcebb714ee0016eL)
                                + (int) (xorSeed ^ 0xfdcebb714ee0016eL));
                    } else {
                        count = (short) ((short) (int) (tableShorts[tableIndex + (int) (tableOffset ^ 0xfdcebb714ee0016eL)]
                                ^ 0xfdcebb714ee0016eL) + (int) (xorSeed ^ 0xfdcebb714ee0016eL));
                    }
                }
                if (count > 0) {
                    int start = tableIndex + count - 2 + (int) (tableOffset ^ 0xfdcebb714ee0016eL);
                    int extra;
                    if ((compressed ^ 1) != 0) {
                        extra = 0;
                    } else {
                        int tick = stateB + 71;
                        stateA = tick % 128;
                        extra = 1;
                    }
                    symbol.length = start + extra;
                    int key = seedK;
                    Object appended;
                    try {
                        Object[] args = new Object[4];
                        args[3] = builder;
                        args[2] = key;
                        args[1] = mode;
                        args[0] = symbol;
                        Object method = ReflectionCache.cache.get(466111261);
                        if (method == null) {
                            double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                            int classId = (convertQuartSecToDecDegrees > 0.0 ? 1
                                    : convertQuartSecToDecDegrees == 0.0 ? 0 : -1) + 2535;
                            char classKey = (char) (10579 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24));
                            float length = PointF.length(0.0F, 0.0F);
                            method = ((Class) ReflectionCache.resolve(classId, classKey,
                                    (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 19))
                                    .getMethod("", Object.class, int.class, int.class, Object.class);
                            ReflectionCache.cache.put(466111261, method);
                        }
                        appended = ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break invokeFailed;
                    }
                    ((StringBuilder) appended).append(symbol.first);
                    symbol.second = symbol.first;
                    byte[] decoded = tableBytes;
                    if (decoded != null) {
                        int length = decoded.length;
                        byte[] unpacked = new byte[length];
                        for (int index = 0; index < length; index++) {
                            int tick = stateA + 107;
                            stateB = tick % 128;
                            unpacked[index] = (byte) (int) (decoded[index] ^ 0xfdcebb714ee0016eL);
                        }
                        decoded = unpacked;
                    }
                    int useBytes;
                    if (decoded != null) {
                        int tick = stateB + 81;
                        stateA = tick % 128;
                        if (tick % 2 == 0) {
                            useBytes = 1;
                        } else {
                            useBytes = 0;
                        }
                    } else {
                        useBytes = 0;
                    }
                    symbol.code = 1;
                    while (symbol.code < count) {
                        int tick = stateA + 23;
                        int bucket = tick % 128;
                        stateB = bucket;
                        if (useBytes != 0) {
                            bucket += 99;
                            stateA = bucket % 128;
                            byte value = (byte) (int) (tableBytes[symbol.length--] ^ 0xfdcebb714ee0016eL);
                            symbol.first = (char) (symbol.second + ((byte) (value + charShift) ^ xorMask));
                        } else {
                            short value = (short) (int) (tableShorts[symbol.length--] ^ 0xfdcebb714ee0016eL);
                            symbol.first = (char) (symbol.second + ((short) (value + charShift) ^ xorMask));
                        }
                        builder.append(symbol.first);
                        symbol.second = symbol.first;
                        symbol.code++;
                    }
                }
                String text = builder.toString();
                int tick = stateA + 19;
                stateB = tick % 128;
                result[0] = text;
                return;
            }
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Closes the currently active applet, then selects the applet registered
     * under the given key and sends it the select command.
     *
     * @param key Key of the applet to select
     * @return The applet's response, or null if no active applet is registered under the key or
     *         selecting it fails, which leaves the previous key active
     */
    final Session connect(Aid key) {
        try {
            AppletEntry entry;
            Applet resource;
            if (key != null && (entry = findEntry(key)) != null) {
                resource = entry.info;
            } else {
                resource = null;
            }
            Aid current = this.activeKey;
            closePrevious: {
                if (current != null) {
                    handleException: {
                        Throwable error;
                        handleError: {
                            Exception exception;
                            afterLookup: {
                                AppletEntry currentEntry;
                                try {
                                    if (current == null) {
                                        break afterLookup;
                                    }
                                    currentEntry = findEntry(current);
                                    if (currentEntry == null) {
                                        break afterLookup;
                                    }
                                } catch (Exception e) {
                                    exception = e;
                                    break handleException;
                                } catch (Throwable e) {
                                    error = e;
                                    break handleError;
                                }
                                int tick = stateP + 119;
                                stateQ = tick % 128;
                                int parity = tick % 2;
                                try {
                                    if (parity == 0) {
                                        Applet currentResource = currentEntry.info;
                                        int trap = 37 / 0;
                                    } else {
                                        Applet currentResource = currentEntry.info;
                                    }
                                } catch (Exception e) {
                                    exception = e;
                                    break handleException;
                                } catch (Throwable e) {
                                    error = e;
                                    break handleError;
                                }
                            }
                            try {
                                ApiFacade.wipe((byte) 2);
                            } catch (Exception e) {
                                exception = e;
                                break handleException;
                            } catch (Throwable e) {
                                error = e;
                                break handleError;
                            }
                            if (ApiFacade.getTransactionDepth() != 0) {
                                int tick = stateQ + 37;
                                stateP = tick % 128;
                                ApiFacade.commitTransaction();
                            }
                            break closePrevious;
                        }
                        if (ApiFacade.getTransactionDepth() != 0) {
                            ApiFacade.commitTransaction();
                        }
                        throw error;
                    }
                    if (ApiFacade.getTransactionDepth() != 0) {
                        ApiFacade.commitTransaction();
                    }
                }
            }
            if (resource == null) {
                return null;
            }
            cleanup: {
                popAndCleanup: {
                    inactive: {
                        Session session;
                        try {
                            ApiFacade.wipe((byte) 1);
                            if (!resource.isActive()) {
                                break inactive;
                            }
                            this.selectedApplet = SessionUtil.selecting = resource;
                            previousKey = this.activeKey;
                            this.activeKey = SessionUtil.selected = key;
                            byte[] keyBytes = new byte[64];
                            ArrayUtil.copy(key.bytes, (short) 0, keyBytes, (short) 0, (short) key.bytes.length);
                            byte keyLength = (byte) key.bytes.length;
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            stream.write(emptyBytes);
                            stream.write(keyLength);
                            stream.write(keyBytes, 0, keyLength);
                            stream.write(0);
                            byte[] command = stream.toByteArray();
                            session = authenticate(new ApduCommand(command));
                        } catch (Exception e) {
                            this.activeKey = SessionUtil.selected = current;
                            if (ApiFacade.getTransactionDepth() != 0) {
                                break popAndCleanup;
                            }
                            break cleanup;
                        } catch (Throwable e) {
                            if (ApiFacade.getTransactionDepth() != 0) {
                                ApiFacade.commitTransaction();
                            }
                            this.selectedApplet = SessionUtil.selecting = null;
                            throw e;
                        }
                        if (ApiFacade.getTransactionDepth() != 0) {
                            ApiFacade.commitTransaction();
                            int tick = stateP + 7;
                            stateQ = tick % 128;
                            if (tick % 2 == 0) {
                                int unused = 4 % 5;
                            }
                        }
                        this.selectedApplet = SessionUtil.selecting = null;
                        return session;
                    }
                    if (ApiFacade.getTransactionDepth() == 0) {
                        break cleanup;
                    }
                }
                ApiFacade.commitTransaction();
            }
            this.selectedApplet = SessionUtil.selecting = null;
            int tick = stateP + 91;
            stateQ = tick % 128;
            if (tick % 2 == 0) {
                ((Object) null).hashCode();
                throw null;
            }
            return null;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Passes a command to the selected applet and builds the response from the
     * send buffer followed by the status word.
     *
     * @param command The command to process
     * @return The response data with its status word
     */
    final synchronized Session authenticate(ApduCommand command) throws ParamException {
        try {
            int zero = 2 % 2;
            float scrollFriction = ViewConfiguration.getScrollFriction();
            short timerShift = (short) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 1);
            int timerKey = 3 - AndroidCharacter.getMirror('0');
            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            int timerMode = (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) - 2065201858;
            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
            byte timerMask = (byte) ((packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 103);
            int timerIndex = 935129037 - (ViewConfiguration.getWindowTouchSlop() >> 8);
            Object[] decoded;
            Object[] timerClassName = decoded = new Object[1];
            decodeText(timerShift, timerKey, timerMode, timerMask, timerIndex, decoded);
            String timerClass = (String) timerClassName[0];
            short methodShift = (short) (-1 - TextUtils.lastIndexOf("", '0', 0, 0));
            int methodKey = -52 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
            long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
            int methodMode = -2065201853 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1);
            byte methodMask = (byte) (44 - AndroidCharacter.getMirror('0'));
            long packedPositionForGroup1 = ExpandableListView.getPackedPositionForGroup(0);
            int methodIndex = (packedPositionForGroup1 < 0L ? -1 : packedPositionForGroup1 == 0L ? 0 : 1) + 935129058;
            Object[] timerMethodName = new Object[1];
            decodeText(methodShift, methodKey, methodMode, methodMask, methodIndex, timerMethodName);
            String timerMethod = (String) timerMethodName[0];
            Throwable failure;
            invokeFailed: {
                byte nameStart;
                byte nameStep;
                byte[] nameTable;
                Object[] firstCheck;
                firstDone: {
                    // Uses the cached check data unless its timestamp is missing or stale.
                    firstCached: {
                        try {
                            Class holder = (Class) ReflectionCache.resolve(1078 - Color.red(0),
                                    (char) View.resolveSizeAndState(0, 0, 0), Color.blue(0) + 19);
                            nameStart = (byte) -1;
                            nameStep = (byte) (nameStart + 1);
                            nameTable = decodeTableA;
                            byte nameEnd = (byte) nameTable.length;
                            Object[] fieldName = new Object[1];
                            decodeName(nameStart, nameStep, nameEnd, fieldName);
                            long stamp = holder.getField((String) fieldName[0]).getLong(null);
                            if (stamp == -1L) {
                                break firstCached;
                            }
                            if (stamp + 1919L < ((Long) Class.forName(timerClass).getDeclaredMethod(timerMethod).invoke(null)).longValue()) {
                                break firstCached;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException();
                        }
                        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                        float complexToFloat = TypedValue.complexToFloat(0);
                        Class holder = (Class) ReflectionCache.resolve(1077
                                - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1),
                                (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                TextUtils.getTrimmedLength("") + 19);
                        byte nameEnd = (byte) (nameStep + 3);
                        Object[] fieldName = new Object[1];
                        decodeName(nameStart, nameStep, nameEnd, fieldName);
                        Object cached = holder.getField((String) fieldName[0]).get(null);
                        try {
                            Object[] args = new Object[2];
                            args[1] = 0;
                            args[0] = 703550468;
                            Object method = ReflectionCache.cache.get(299110162);
                            if (method == null) {
                                Class owner = (Class) ReflectionCache.resolve((ViewConfiguration.getFadingEdgeLength()
                                        >> 16) + 1078, (char) (ViewConfiguration.getTapTimeout() >> 16),
                                        (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 19);
                                Object[] methodName = new Object[1];
                                decodeName(nameStart, nameStep, nameEnd, methodName);
                                method = owner.getMethod((String) methodName[0], int.class, int.class);
                                ReflectionCache.cache.put(299110162, method);
                            }
                            int slot = (Integer) ((Method) method).invoke(null, args);
                            Object[] selectArgs = new Object[2];
                            selectArgs[1] = slot;
                            selectArgs[0] = cached;
                            Object select = ReflectionCache.cache.get(1817752003);
                            if (select == null) {
                                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                                int classId = (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 2571;
                                char classKey = (char) (20602 - TextUtils.lastIndexOf("", '0', 0, 0));
                                float length = PointF.length(0.0F, 0.0F);
                                select = ((Class) ReflectionCache.resolve(classId, classKey,
                                        (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 18))
                                        .getMethod("", Object[].class, int.class);
                                ReflectionCache.cache.put(1817752003, select);
                            }
                            firstCheck = (Object[]) ((Method) select).invoke(null, selectArgs);
                            break firstDone;
                        } catch (Throwable e) {
                            failure = e;
                            break invokeFailed;
                        }
                    }
                    short hostShift = (short) Gravity.getAbsoluteGravity(0, 0);
                    int hostKey = View.combineMeasuredStates(0, 0) - 41;
                    long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                    int hostMode = -2065201857 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
                    byte hostMask = (byte) ((android.os.Process.getThreadPriority(0) + 20 >> 6) - 64);
                    int hostIndex = View.resolveSize(0, 0) + 935129072;
                    Object[] hostName = new Object[1];
                    decodeText(hostShift, hostKey, hostMode, hostMask, hostIndex, hostName);
                    Class<?> hostClass = Class.forName((String) hostName[0]);
                    short getterShift = (short) (ViewConfiguration.getKeyRepeatDelay() >> 16);
                    int getterKey = (ViewConfiguration.getDoubleTapTimeout() >> 16) - 49;
                    int getterMode = (ViewConfiguration.getMaximumFlingVelocity() >> 16) - 2065201856;
                    byte getterMask = (byte) (108 - Gravity.getAbsoluteGravity(0, 0));
                    int getterIndex = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 935129097;
                    Object[] getterName = new Object[1];
                    decodeText(getterShift, getterKey, getterMode, getterMask, getterIndex, getterName);
                    Context context = (Context) hostClass.getMethod((String) getterName[0]).invoke(null, null);
                    if (context != null) {
                        context = context.getApplicationContext();
                    }
                    short helperShift = (short) (-1 - TextUtils.lastIndexOf("", '0'));
                    int helperKey = -51 - (ViewConfiguration.getFadingEdgeLength() >> 16);
                    int helperMode = View.combineMeasuredStates(0, 0) - 2065201849;
                    byte helperMask = (byte) (54 - ExpandableListView.getPackedPositionChild(0L));
                    int helperIndex = 935129114 - TextUtils.getOffsetBefore("", 0);
                    Object[] helperName = new Object[1];
                    decodeText(helperShift, helperKey, helperMode, helperMask, helperIndex, helperName);
                    Class<?> helperClass = Class.forName((String) helperName[0]);
                    short codeShift = (short) (-1 - TextUtils.indexOf("", '0'));
                    float maxVolume = AudioTrack.getMaxVolume();
                    int codeKey = (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) - 52;
                    int codeMode = -2065201850 - View.MeasureSpec.getSize(0);
                    byte codeMask = (byte) (63 - (ViewConfiguration.getWindowTouchSlop() >> 8));
                    int codeIndex = (ViewConfiguration.getLongPressTimeout() >> 16) + 935129129;
                    Object[] codeName = new Object[1];
                    decodeText(codeShift, codeKey, codeMode, codeMask, codeIndex, codeName);
                    int ownerCode = ((Integer) helperClass.getMethod((String) codeName[0], Object.class).invoke(null, this)).intValue();
                    try {
                        Object[] args = new Object[3];
                        args[2] = 703550468;
                        args[1] = ownerCode;
                        args[0] = context;
                        Object method = ReflectionCache.cache.get(1850241326);
                        if (method == null) {
                            float friction = ViewConfiguration.getScrollFriction();
                            Class owner = (Class) ReflectionCache.resolve((friction > 0.0F ? 1
                                    : friction == 0.0F ? 0 : -1) + 1077,
                                    (char) (ViewConfiguration.getJumpTapTimeout() >> 16),
                                    (ViewConfiguration.getPressedStateDuration() >> 16) + 19);
                            Object[] methodName = new Object[1];
                            decodeName(nameStart, nameStep, (byte) (nameStep + 3), methodName);
                            method = owner.getMethod((String) methodName[0], Context.class, int.class, int.class);
                            ReflectionCache.cache.put(1850241326, method);
                        }
                        firstCheck = (Object[]) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break invokeFailed;
                    }
                    if (context != null) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        Class holder = (Class) ReflectionCache.resolve((elapsedRealtime < 0L ? -1
                                : elapsedRealtime == 0L ? 0 : 1) + 1077,
                                (char) (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                (ViewConfiguration.getTouchSlop() >> 8) + 19);
                        Object[] fieldName = new Object[1];
                        decodeName(nameStart, nameStep, (byte) (nameStep + 3), fieldName);
                        holder.getField((String) fieldName[0]).set(null, firstCheck);
                        long now;
                        try {
                            now = ((Long) Class.forName(timerClass).getDeclaredMethod(timerMethod).invoke(null)).longValue();
                        } catch (Exception e) {
                            throw new RuntimeException();
                        }
                        Long stamp = now;
                        Class stampHolder = (Class) ReflectionCache.resolve(1078
                                - ExpandableListView.getPackedPositionGroup(0L), (char) View.resolveSize(0, 0),
                                19 - (android.os.Process.myTid() >> 22));
                        byte nameEnd = (byte) nameTable.length;
                        Object[] stampName = new Object[1];
                        decodeName(nameStart, nameStep, nameEnd, stampName);
                        stampHolder.getField((String) stampName[0]).set(null, stamp);
                    }
                }
                int expected = ((int[]) firstCheck[1])[0];
                int actual = ((int[]) firstCheck[0])[0];
                if (actual != expected) {
                    throw new RuntimeException(String.valueOf(actual));
                }
                int firstSlot = ((int[]) firstCheck[3])[0];
                Object[] firstDerived;
                try {
                    Object[] args = new Object[2];
                    args[1] = 0;
                    args[0] = firstSlot;
                    Object method = ReflectionCache.cache.get(299110162);
                    if (method == null) {
                        Class owner = (Class) ReflectionCache.resolve((ViewConfiguration.getScrollBarSize()
                                >> 8) + 1078, (char) (ViewConfiguration.getWindowTouchSlop() >> 8), Color.alpha(0) + 19);
                        Object[] methodName = new Object[1];
                        decodeName(nameStart, nameStep, (byte) (nameStep + 3), methodName);
                        method = owner.getMethod((String) methodName[0], int.class, int.class);
                        ReflectionCache.cache.put(299110162, method);
                    }
                    int slot = (Integer) ((Method) method).invoke(null, args);
                    Object[] selectArgs = new Object[2];
                    selectArgs[1] = slot;
                    selectArgs[0] = firstCheck;
                    Object select = ReflectionCache.cache.get(1817752003);
                    if (select == null) {
                        select = ((Class) ReflectionCache.resolve(2572
                                - (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                (char) (20603 - (ViewConfiguration.getKeyRepeatDelay() >> 16)),
                                18 - (KeyEvent.getMaxKeyCode() >> 16))).getMethod("", Object[].class, int.class);
                        ReflectionCache.cache.put(1817752003, select);
                    }
                    firstDerived = (Object[]) ((Method) select).invoke(null, selectArgs);
                } catch (Throwable e) {
                    failure = e;
                    break invokeFailed;
                }
                Aid current = this.activeKey;
                AppletEntry entry;
                Applet resource;
                if (current != null && (entry = findEntry(current)) != null) {
                    resource = entry.info;
                } else {
                    resource = null;
                }
                byte[] status = this.statusWord;
                // Resets the status word; the fill value is derived from the check result.
                int seed = ((int[]) firstDerived[3])[0];
                int square = seed * seed;
                int scaled = -(1477579524 * seed);
                int sum = (square ^ scaled) + ((square & scaled) << 1);
                int term = -(seed * -351300210);
                int combined = ((sum | term) << 1) - (term ^ sum);
                int biased = (combined & 0x5428fcd1) + (0x5428fcd1 | combined);
                int high = biased >> 23;
                int highPart = (((high | 0xfffffc01) << 1) - (high ^ 0xfffffc01)) / 512;
                int highStep = (highPart ^ 1) + ((highPart & 1) << 1);
                int middle = biased >> 16;
                int middlePart = ((~0x1fffe & middle) + (middle | 0xfffe0001)) / 65536;
                int folded = -((middlePart & 1) + (middlePart | 1) ^ (biased ^ highStep) + ((highStep & biased) << 1));
                int adjusted = (folded ^ 6) + ((folded & 6) << 1);
                int top = ((adjusted >> 18) - 32767) / 16384;
                ArrayUtil.fill(status, (short) 0, (short) 2, (byte) (0 / ((-((top ^ 1) + ((top & 1) << 1) - -1) & adjusted) * 1504)));
                byte stampEnd;
                Object[] secondCheck;
                secondDone: {
                    secondCached: {
                        try {
                            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                            float minVolume = AudioTrack.getMinVolume();
                            Class holder = (Class) ReflectionCache.resolve((zoomControlsTimeout < 0L
                                    ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 1077,
                                    (char) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                                    19 - TextUtils.getCapsMode("", 0, 0));
                            stampEnd = (byte) (nameStep + 5);
                            Object[] fieldName = new Object[1];
                            decodeName(nameStart, nameStep, stampEnd, fieldName);
                            long stamp = holder.getField((String) fieldName[0]).getLong(null);
                            if (stamp == -1L) {
                                break secondCached;
                            }
                            if (stamp + 1985L < ((Long) Class.forName(timerClass).getDeclaredMethod(timerMethod).invoke(null)).longValue()) {
                                break secondCached;
                            }
                        } catch (Exception e) {
                            throw new RuntimeException();
                        }
                        float friction = ViewConfiguration.getScrollFriction();
                        int classId = (friction > 0.0F ? 1 : friction == 0.0F ? 0 : -1) + 1077;
                        char classKey = (char) TextUtils.getOffsetBefore("", 0);
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        Class holder = (Class) ReflectionCache.resolve(classId, classKey,
                                (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 18);
                        Object[] fieldName = new Object[1];
                        decodeName(nameStart, nameStep, nameStep, fieldName);
                        Object cached = holder.getField((String) fieldName[0]).get(null);
                        try {
                            Object[] args = new Object[2];
                            args[1] = 0;
                            args[0] = -1584560574;
                            Object method = ReflectionCache.cache.get(299110162);
                            if (method == null) {
                                long nanos = SystemClock.elapsedRealtimeNanos();
                                Class owner = (Class) ReflectionCache.resolve((nanos
                                        < 0L ? -1 : nanos == 0L ? 0 : 1) + 1077,
                                        (char) (KeyEvent.getMaxKeyCode() >> 16), TextUtils.lastIndexOf("", '0') + 20);
                                Object[] methodName = new Object[1];
                                decodeName(nameStart, nameStep, (byte) (nameStep + 3), methodName);
                                method = owner.getMethod((String) methodName[0], int.class, int.class);
                                ReflectionCache.cache.put(299110162, method);
                            }
                            int slot = (Integer) ((Method) method).invoke(null, args);
                            Object[] selectArgs = new Object[2];
                            selectArgs[1] = slot;
                            selectArgs[0] = cached;
                            Object select = ReflectionCache.cache.get(1817752003);
                            if (select == null) {
                                select = ((Class) ReflectionCache.resolve(2572
                                        - (ViewConfiguration.getJumpTapTimeout() >> 16),
                                        (char) (20603 - (ViewConfiguration.getPressedStateDuration() >> 16)),
                                        18 - KeyEvent.keyCodeFromString(""))).getMethod("", Object[].class, int.class);
                                ReflectionCache.cache.put(1817752003, select);
                            }
                            secondCheck = (Object[]) ((Method) select).invoke(null, selectArgs);
                        } catch (Throwable e) {
                            failure = e;
                            break invokeFailed;
                        }
                        break secondDone;
                    }
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    short helperShift = (short) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1);
                    int helperKey = -3 - AndroidCharacter.getMirror('0');
                    int helperMode = -2065201849 - Drawable.resolveOpacity(0, 0);
                    byte helperMask = (byte) (TextUtils.getOffsetAfter("", 0) + 55);
                    int helperIndex = View.resolveSize(0, 0) + 935129114;
                    Object[] helperName = new Object[1];
                    decodeText(helperShift, helperKey, helperMode, helperMask, helperIndex, helperName);
                    Class<?> helperClass = Class.forName((String) helperName[0]);
                    short codeShift = (short) ((byte) KeyEvent.getModifierMetaStateMask() + 1);
                    int codeKey = -52 - ImageFormat.getBitsPerPixel(0);
                    int codeMode = (ViewConfiguration.getTapTimeout() >> 16) - 2065201850;
                    byte codeMask = (byte) (63 - View.resolveSize(0, 0));
                    int codeIndex = 935129129 - View.resolveSizeAndState(0, 0, 0);
                    Object[] codeName = new Object[1];
                    decodeText(codeShift, codeKey, codeMode, codeMask, codeIndex, codeName);
                    int ownerCode = ((Integer) helperClass.getMethod((String) codeName[0], Object.class).invoke(null, this)).intValue();
                    try {
                        Object[] args = new Object[2];
                        args[1] = -1584560574;
                        args[0] = ownerCode;
                        Object method = ReflectionCache.cache.get(-588393519);
                        if (method == null) {
                            Class owner = (Class) ReflectionCache.resolve(TextUtils.getOffsetAfter("",
                                    0) + 1078, (char) TextUtils.getTrimmedLength(""),
                                    Drawable.resolveOpacity(0, 0) + 19);
                            byte nameEnd = (byte) nameTable.length;
                            Object[] methodName = new Object[1];
                            decodeName(nameStart, nameStep, nameEnd, methodName);
                            method = owner.getMethod((String) methodName[0], int.class, int.class);
                            ReflectionCache.cache.put(-588393519, method);
                        }
                        secondCheck = (Object[]) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break invokeFailed;
                    }
                    Class holder = (Class) ReflectionCache.resolve(Color.rgb(0, 0, 0) + 16778294,
                            (char) (ViewConfiguration.getKeyRepeatDelay() >> 16),
                            18 - android.os.Process.getGidForName(""));
                    Object[] fieldName = new Object[1];
                    decodeName(nameStart, nameStep, nameStep, fieldName);
                    holder.getField((String) fieldName[0]).set(null, secondCheck);
                    long now;
                    try {
                        now = ((Long) Class.forName(timerClass).getDeclaredMethod(timerMethod).invoke(null)).longValue();
                    } catch (Exception e) {
                        throw new RuntimeException();
                    }
                    Long stamp = now;
                    Class stampHolder = (Class) ReflectionCache.resolve(1078
                            - (ViewConfiguration.getTapTimeout() >> 16),
                            (char) (ExpandableListView.getPackedPositionChild(0L) + 1),
                            TextUtils.indexOf("", '0', 0) + 20);
                    Object[] stampName = new Object[1];
                    decodeName(nameStart, nameStep, stampEnd, stampName);
                    stampHolder.getField((String) stampName[0]).set(null, stamp);
                    int tick = stateP + 43;
                    stateQ = tick % 128;
                }
                int secondExpected = ((int[]) secondCheck[1])[0];
                int secondActual = ((int[]) secondCheck[0])[0];
                Object[] secondDerived;
                if (secondActual == secondExpected) {
                    int secondSlot = ((int[]) secondCheck[3])[0];
                    try {
                        Object[] args = new Object[2];
                        args[1] = 0;
                        args[0] = secondSlot;
                        Object method = ReflectionCache.cache.get(299110162);
                        if (method == null) {
                            Class owner = (Class) ReflectionCache.resolve((ViewConfiguration.getKeyRepeatTimeout()
                                    >> 16) + 1078, (char) TextUtils.getOffsetBefore("", 0),
                                    (ViewConfiguration.getTouchSlop() >> 8) + 19);
                            Object[] methodName = new Object[1];
                            decodeName(nameStart, nameStep, (byte) (nameStep + 3), methodName);
                            method = owner.getMethod((String) methodName[0], int.class, int.class);
                            ReflectionCache.cache.put(299110162, method);
                        }
                        int slot = (Integer) ((Method) method).invoke(null, args);
                        Object[] selectArgs = new Object[2];
                        selectArgs[1] = slot;
                        selectArgs[0] = secondCheck;
                        Object select = ReflectionCache.cache.get(1817752003);
                        if (select == null) {
                            float complexToFloat = TypedValue.complexToFloat(0);
                            select = ((Class) ReflectionCache.resolve(2572
                                    - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                    (char) (20603 - (ViewConfiguration.getDoubleTapTimeout() >> 16)),
                                    (ViewConfiguration.getPressedStateDuration() >> 16) + 18))
                                    .getMethod("", Object[].class, int.class);
                            ReflectionCache.cache.put(1817752003, select);
                        }
                        secondDerived = (Object[]) ((Method) select).invoke(null, selectArgs);
                    } catch (Throwable e) {
                        failure = e;
                        break invokeFailed;
                    }
                } else {
                    new ArrayList<>().add((String) secondCheck[2]);
                    // Always throws: the divisor is zero.
                    Toast.makeText(null, secondActual / ((secondActual - 1) * secondActual % 2), 0).show();
                    int secondSlot = ((int[]) secondCheck[3])[0];
                    try {
                        Object[] args = new Object[2];
                        args[1] = 0;
                        args[0] = secondSlot;
                        Object method = ReflectionCache.cache.get(299110162);
                        if (method == null) {
                            int classId = (ViewConfiguration.getPressedStateDuration() >> 16) + 1078;
                            float complexToFloat = TypedValue.complexToFloat(0);
                            float minVolume = AudioTrack.getMinVolume();
                            Class owner = (Class) ReflectionCache.resolve(classId,
                                    (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                    (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 19);
                            Object[] methodName = new Object[1];
                            decodeName(nameStart, nameStep, (byte) (nameStep + 3), methodName);
                            method = owner.getMethod((String) methodName[0], int.class, int.class);
                            ReflectionCache.cache.put(299110162, method);
                        }
                        int slot = (Integer) ((Method) method).invoke(null, args);
                        Object[] selectArgs = new Object[2];
                        selectArgs[1] = slot;
                        selectArgs[0] = secondCheck;
                        Object select = ReflectionCache.cache.get(1817752003);
                        if (select == null) {
                            int classId = Drawable.resolveOpacity(0, 0) + 2572;
                            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                            select = ((Class) ReflectionCache.resolve(classId,
                                    (char) (20604
                                    - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
                                    18 - (ViewConfiguration.getJumpTapTimeout() >> 16)))
                                    .getMethod("", Object[].class, int.class);
                            ReflectionCache.cache.put(1817752003, select);
                        }
                        secondDerived = (Object[]) ((Method) select).invoke(null, selectArgs);
                    } catch (Throwable e) {
                        failure = e;
                        break invokeFailed;
                    }
                }
                Object[] thirdCheck;
                thirdDone: {
                    byte thirdStampEnd;
                    thirdCached: {
                        thirdFailed: {
                            long stamp;
                            Exception exception;
                            try {
                                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                                Class holder = (Class) ReflectionCache.resolve(1079
                                        - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1),
                                        (char) (android.os.Process.getThreadPriority(0) + 20 >> 6),
                                        ExpandableListView.getPackedPositionChild(0L) + 20);
                                thirdStampEnd = (byte) (nameStep | 6);
                                Object[] fieldName = new Object[1];
                                decodeName(nameStart, nameStep, thirdStampEnd, fieldName);
                                stamp = holder.getField((String) fieldName[0]).getLong(null);
                                if (stamp == -1L) {
                                    break thirdCached;
                                }
                            } catch (Exception e) {
                                exception = e;
                                break thirdFailed;
                            }
                            int tick = stateQ + 119;
                            stateP = tick % 128;
                            if (tick % 2 != 0) {
                                long masked = stamp & 0x75bL;
                                try {
                                    if (masked < ((Long) Class.forName(timerClass).getDeclaredMethod(timerMethod).invoke(null)).longValue()) {
                                        break thirdCached;
                                    }
                                } catch (Exception e) {
                                    exception = e;
                                    break thirdFailed;
                                }
                            } else {
                                try {
                                    if (stamp + 1883L
                                            < ((Long) Class.forName(timerClass).getDeclaredMethod(timerMethod).invoke(null)).longValue()) {
                                        break thirdCached;
                                    }
                                } catch (Exception e) {
                                    exception = e;
                                    break thirdFailed;
                                }
                            }
                            Class holder = (Class) ReflectionCache.resolve(TextUtils.indexOf("", '0', 0)
                                    + 1079, (char) (ViewConfiguration.getFadingEdgeLength() >> 16),
                                    19 - (ViewConfiguration.getKeyRepeatDelay() >> 16));
                            Object[] fieldName = new Object[1];
                            decodeName(nameStart, nameStep, (byte) (nameStep | 7), fieldName);
                            Object cached = holder.getField((String) fieldName[0]).get(null);
                            try {
                                Object[] args = new Object[2];
                                args[1] = 0;
                                args[0] = 1592214867;
                                Object method = ReflectionCache.cache.get(299110162);
                                if (method == null) {
                                    Class owner = (Class) ReflectionCache.resolve(View.getDefaultSize(0,
                                            0) + 1078, (char) (Color.rgb(0, 0, 0) + 16777216),
                                            18 - TextUtils.indexOf("", '0'));
                                    Object[] methodName = new Object[1];
                                    decodeName(nameStart, nameStep, (byte) (nameStep + 3), methodName);
                                    method = owner.getMethod((String) methodName[0], int.class, int.class);
                                    ReflectionCache.cache.put(299110162, method);
                                }
                                int slot = (Integer) ((Method) method).invoke(null, args);
                                Object[] selectArgs = new Object[2];
                                selectArgs[1] = slot;
                                selectArgs[0] = cached;
                                Object select = ReflectionCache.cache.get(1817752003);
                                if (select == null) {
                                    select = ((Class) ReflectionCache.resolve((ViewConfiguration.getEdgeSlop()
                                            >> 16) + 2572, (char) (20603 - (KeyEvent.getMaxKeyCode() >> 16)),
                                            18 - ExpandableListView.getPackedPositionType(0L)))
                                            .getMethod("", Object[].class, int.class);
                                    ReflectionCache.cache.put(1817752003, select);
                                }
                                thirdCheck = (Object[]) ((Method) select).invoke(null, selectArgs);
                                break thirdDone;
                            } catch (Throwable e) {
                                failure = e;
                                break invokeFailed;
                            }
                        }
                        throw new RuntimeException();
                    }
                    float complexToFloat = TypedValue.complexToFloat(0);
                    short hostShift = (short) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
                    int hostKey = TextUtils.indexOf("", '0', 0, 0) - 40;
                    int hostMode = (KeyEvent.getMaxKeyCode() >> 16) - 2065201858;
                    float length = PointF.length(0.0F, 0.0F);
                    byte hostMask = (byte) (-64 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1));
                    int hostIndex = 935129071 - TextUtils.lastIndexOf("", '0', 0);
                    Object[] hostName = new Object[1];
                    decodeText(hostShift, hostKey, hostMode, hostMask, hostIndex, hostName);
                    Class<?> hostClass = Class.forName((String) hostName[0]);
                    float minVolume = AudioTrack.getMinVolume();
                    short getterShift = (short) (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
                    int getterKey = -50 - TextUtils.lastIndexOf("", '0', 0);
                    int getterMode = TextUtils.getTrimmedLength("") - 2065201856;
                    float maxVolume = AudioTrack.getMaxVolume();
                    byte getterMask = (byte) ((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 107);
                    float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                    int getterIndex = 935129097 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1);
                    Object[] getterName = new Object[1];
                    decodeText(getterShift, getterKey, getterMode, getterMask, getterIndex, getterName);
                    Context context = (Context) hostClass.getMethod((String) getterName[0]).invoke(null, null);
                    if (context != null) {
                        int tick = stateP + 93;
                        stateQ = tick % 128;
                        context = context.getApplicationContext();
                    }
                    short helperShift = (short) View.MeasureSpec.getMode(0);
                    int helperKey = -51 - (ViewConfiguration.getMaximumFlingVelocity() >> 16);
                    long threadTime = SystemClock.currentThreadTimeMillis();
                    int helperMode = -2065201848
                            - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1);
                    long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                    byte helperMask = (byte) (54 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1));
                    int helperIndex = 935129113 - TextUtils.lastIndexOf("", '0');
                    Object[] helperName = new Object[1];
                    decodeText(helperShift, helperKey, helperMode, helperMask, helperIndex, helperName);
                    Class<?> helperClass = Class.forName((String) helperName[0]);
                    double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    short codeShift = (short) (convertQuartSecToDecDegrees > 0.0 ? 1
                            : convertQuartSecToDecDegrees == 0.0 ? 0 : -1);
                    int codeKey = AndroidCharacter.getMirror('0') - 99;
                    long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                    int codeMode = (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) - 2065201851;
                    byte codeMask = (byte) (Color.rgb(0, 0, 0) + 16777279);
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    int codeIndex = (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 935129128;
                    Object[] codeName = new Object[1];
                    decodeText(codeShift, codeKey, codeMode, codeMask, codeIndex, codeName);
                    int ownerCode = ((Integer) helperClass.getMethod((String) codeName[0], Object.class).invoke(null, this))
                            .intValue();
                    try {
                        Object[] args = new Object[3];
                        args[2] = 1592214867;
                        args[1] = ownerCode;
                        args[0] = context;
                        Object method = ReflectionCache.cache.get(-200742672);
                        if (method == null) {
                            Class owner = (Class) ReflectionCache.resolve(1126
                                    - AndroidCharacter.getMirror('0'), (char) KeyEvent.keyCodeFromString(""),
                                    19 - (ViewConfiguration.getScrollBarFadeDuration() >> 16));
                            Object[] methodName = new Object[1];
                            decodeName(nameStart, nameStep, stampEnd, methodName);
                            method = owner.getMethod((String) methodName[0], Context.class, int.class, int.class);
                            ReflectionCache.cache.put(-200742672, method);
                        }
                        thirdCheck = (Object[]) ((Method) method).invoke(null, args);
                    } catch (Throwable e) {
                        failure = e;
                        break invokeFailed;
                    }
                    if (context != null) {
                        Class holder = (Class) ReflectionCache.resolve(ImageFormat.getBitsPerPixel(0)
                                + 1079, (char) (TextUtils.indexOf("", '0', 0) + 1),
                                19 - (ViewConfiguration.getJumpTapTimeout() >> 16));
                        Object[] fieldName = new Object[1];
                        decodeName(nameStart, nameStep, (byte) (nameStep | 7), fieldName);
                        holder.getField((String) fieldName[0]).set(null, thirdCheck);
                        long now;
                        try {
                            now = ((Long) Class.forName(timerClass).getDeclaredMethod(timerMethod).invoke(null)).longValue();
                        } catch (Exception e) {
                            throw new RuntimeException();
                        }
                        Long stamp = now;
                        double quartSec = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                        Class stampHolder = (Class) ReflectionCache.resolve((quartSec
                                > 0.0 ? 1 : quartSec == 0.0 ? 0 : -1) + 1078, (char) Color.blue(0),
                                (ViewConfiguration.getFadingEdgeLength() >> 16) + 19);
                        Object[] stampName = new Object[1];
                        decodeName(nameStart, nameStep, thirdStampEnd, stampName);
                        stampHolder.getField((String) stampName[0]).set(null, stamp);
                    }
                }
                int thirdExpected = ((int[]) thirdCheck[1])[0];
                int thirdActual = ((int[]) thirdCheck[0])[0];
                Object[] thirdDerived;
                if (thirdActual == thirdExpected) {
                    int thirdSlot = ((int[]) thirdCheck[3])[0];
                    try {
                        Object[] args = new Object[2];
                        args[1] = 0;
                        args[0] = thirdSlot;
                        Object method = ReflectionCache.cache.get(299110162);
                        if (method == null) {
                            int classId = 1126 - AndroidCharacter.getMirror('0');
                            char classKey = (char) (android.os.Process.myTid() >> 22);
                            long threadTime = SystemClock.currentThreadTimeMillis();
                            Class owner = (Class) ReflectionCache.resolve(classId, classKey,
                                    20 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1));
                            Object[] methodName = new Object[1];
                            decodeName(nameStart, nameStep, (byte) (nameStep + 3), methodName);
                            method = owner.getMethod((String) methodName[0], int.class, int.class);
                            ReflectionCache.cache.put(299110162, method);
                        }
                        int slot = (Integer) ((Method) method).invoke(null, args);
                        Object[] selectArgs = new Object[2];
                        selectArgs[1] = slot;
                        selectArgs[0] = thirdCheck;
                        Object select = ReflectionCache.cache.get(1817752003);
                        if (select == null) {
                            select = ((Class) ReflectionCache.resolve(2571
                                    - TextUtils.lastIndexOf("", '0', 0, 0),
                                    (char) ((ViewConfiguration.getJumpTapTimeout() >> 16) + 20603),
                                    TextUtils.indexOf("", "", 0, 0) + 18)).getMethod("", Object[].class, int.class);
                            ReflectionCache.cache.put(1817752003, select);
                        }
                        thirdDerived = (Object[]) ((Method) select).invoke(null, selectArgs);
                    } catch (Throwable e) {
                        failure = e;
                        break invokeFailed;
                    }
                } else {
                    // Always throws: the computed index is -1.
                    int[] trap = new int[thirdActual];
                    int last = thirdActual - 1;
                    trap[last] = 1;
                    Toast.makeText(null, trap[thirdActual * last % 2 - 1], 1).show();
                    int thirdSlot = ((int[]) thirdCheck[3])[0];
                    try {
                        Object[] args = new Object[2];
                        args[1] = 0;
                        args[0] = thirdSlot;
                        Object method = ReflectionCache.cache.get(299110162);
                        if (method == null) {
                            int classId = 1078 - KeyEvent.getDeadChar(0, 0);
                            char classKey = (char) View.MeasureSpec.getSize(0);
                            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                            Class owner = (Class) ReflectionCache.resolve(classId, classKey,
                                    19 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1));
                            Object[] methodName = new Object[1];
                            decodeName(nameStart, nameStep, (byte) (nameStep + 3), methodName);
                            method = owner.getMethod((String) methodName[0], int.class, int.class);
                            ReflectionCache.cache.put(299110162, method);
                        }
                        int slot = (Integer) ((Method) method).invoke(null, args);
                        Object[] selectArgs = new Object[2];
                        selectArgs[1] = slot;
                        selectArgs[0] = thirdCheck;
                        Object select = ReflectionCache.cache.get(1817752003);
                        if (select == null) {
                            select = ((Class) ReflectionCache.resolve((ViewConfiguration.getKeyRepeatDelay()
                                    >> 16) + 2572, (char) (View.MeasureSpec.makeMeasureSpec(0, 0) + 20603),
                                    18 - KeyEvent.keyCodeFromString(""))).getMethod("", Object[].class, int.class);
                            ReflectionCache.cache.put(1817752003, select);
                        }
                        thirdDerived = (Object[]) ((Method) select).invoke(null, selectArgs);
                    } catch (Throwable e) {
                        failure = e;
                        break invokeFailed;
                    }
                }
                SessionResult response;
                if (resource == null) {
                    response = new SessionResult(new byte[]{});
                } else {
                    responseReady: {
                        Throwable error;
                        handleError: {
                            afterCommand: {
                                try {
                                    // Builds the command header (CLA, INS, P1, P2, Lc) followed by the data.
                                    int lengthSeed = ((int[]) thirdDerived[3])[0];
                                    int lengthSquare = lengthSeed * lengthSeed;
                                    int lengthScaled = -(2065270097 * lengthSeed);
                                    int lengthSum = (lengthSquare ^ lengthScaled) + ((lengthSquare & lengthScaled) << 1) - ~-(lengthSeed * 1950869355) - 1;
                                    int lengthBiased = (lengthSum & 0xa729ca84) + (0xa729ca84 | lengthSum);
                                    int lengthHigh = lengthBiased >> 15;
                                    int lengthHighPart = (((0xfffc0001 | lengthHigh) << 1) - (lengthHigh ^ 0xfffc0001)) / 131072 - -1;
                                    int lengthTop = lengthBiased >> 27;
                                    int lengthTopPart = ((lengthTop & ~0x3e) + (lengthTop | 0xffffffc1)) / 32;
                                    int lengthFolded = -((lengthBiased & lengthHighPart) + (lengthBiased | lengthHighPart) ^ (lengthTopPart & 1) + (lengthTopPart | 1));
                                    int lengthAdjusted = ((lengthFolded | 7) << 1) - (lengthFolded ^ 7);
                                    int lengthShifted = lengthAdjusted >> 22;
                                    int lengthStep = ((lengthShifted ^ 0xfffff801) + ((lengthShifted & ~0x7fe) << 1)) / 1024 - -1;
                                    (buffer = ApiFacade.newBytes((short) (67620 / ((-(((lengthStep | 1) << 1) - (lengthStep ^ 1)) & lengthAdjusted) * 1932)
                                            + command.getLc()), (byte) 1))[0] = command.getCla();
                                    buffer[1] = command.getIns();
                                    buffer[2] = command.getP1();
                                    buffer[3] = command.getP2();
                                    buffer[4] = (byte) command.getLc();
                                    if (command.getLc() <= 0) {
                                        break afterCommand;
                                    }
                                    ArrayUtil.copy(command.getData(), (short) 0, buffer, (short) 5, (short) command.getLc());
                                } catch (Throwable e) {
                                    error = e;
                                    break handleError;
                                }
                            }
                            afterLength: {
                                try {
                                    try {
                                        resource.process(new ChannelState(buffer));
                                    } finally {
                                        takeResponse();
                                    }
                                    if (command.getLe() <= 0) {
                                        break afterLength;
                                    }
                                } catch (Throwable e) {
                                    error = e;
                                    break handleError;
                                }
                                int tick = stateP + 7;
                                stateQ = tick % 128;
                                int parity = tick % 2;
                                try {
                                    if (parity == 0) {
                                        command.getLe();
                                        throw null;
                                    }
                                    if (command.getLe() < this.bufferLength) {
                                        throw new CodedException((short) 26368);
                                    }
                                } catch (Throwable e) {
                                    error = e;
                                    break handleError;
                                }
                            }
                            try {
                                byte[] reply = ApiFacade.newBytes((short) (this.bufferLength + 2), (byte) 1);
                                ArrayUtil.copy(sendBuffer, (short) 0, reply, (short) 0, this.bufferLength);
                                short length = this.bufferLength;
                                reply[length] = -112;
                                reply[length + 1] = 0;
                                response = new SessionResult(reply);
                                break responseReady;
                            } catch (Throwable e) {
                                error = e;
                            }
                        }
                        byte[] statusBytes = this.statusWord;
                        statusBytes[0] = 111;
                        statusBytes[1] = 0;
                        if (error instanceof SecurityFault) {
                            byte[] reason = ((SecurityFault) error).reason;
                            statusBytes[0] = reason[0];
                            statusBytes[1] = reason[1];
                        }
                        if (error instanceof CodedException) {
                            byte[] reason = ((CodedException) error).reason;
                            short code = (short) (((short) reason[0] << 8) + ((short) reason[1] & 0xff));
                            statusBytes[0] = (byte) (code >> 8);
                            statusBytes[1] = (byte) code;
                        }
                        byte[] reply = ApiFacade.newBytes((short) (this.bufferLength + 2), (byte) 1);
                        ArrayUtil.copy(sendBuffer, (short) 0, reply, (short) 0, this.bufferLength);
                        short length = this.bufferLength;
                        byte[] statusCopy = this.statusWord;
                        int codeSeed = ((int[]) secondDerived[3])[0];
                        int codeSquare = codeSeed * codeSeed - ~-(903181201 * codeSeed) - 1;
                        int codeScaled = -(codeSeed * -841827539);
                        int codeSum = ((codeSquare | codeScaled) << 1) - (codeScaled ^ codeSquare);
                        int codeBiased = (codeSum & 0x757a3541) + (0x757a3541 | codeSum);
                        int codeTop = ((codeBiased >> 27) - 63) / 32;
                        int codeTopStep = (codeTop & 1) + (codeTop | 1);
                        int codeHigh = codeBiased >> 17;
                        int codeHighPart = (((0xffff0001 | codeHigh) << 1) - (codeHigh ^ 0xffff0001)) / 32768;
                        int codeFolded = -((codeBiased & codeTopStep) + (codeTopStep | codeBiased) ^ (codeHighPart ^ 1) + ((codeHighPart & 1) << 1)) + 8;
                        int codeShifted = codeFolded >> 24;
                        int codeShiftedPart = (((codeShifted | 0xfffffe01) << 1) - (codeShifted ^ 0xfffffe01)) / 256;
                        int offset = 0 / ((codeFolded & -((codeShiftedPart & 1) + (codeShiftedPart | 1) - -1)) * 464);
                        short code = (short) (((short) statusCopy[offset] << 8) + ((short) statusCopy[offset + 1] & 0xff));
                        reply[length] = (byte) (code >> 8);
                        reply[length + 1] = (byte) code;
                        response = new SessionResult(reply);
                    }
                    ArrayUtil.fill(sendBuffer, (short) 0, (short) 255, (byte) 0);
                    this.bufferLength = 0;
                }
                return response;
            }
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    static void initTables() {
        seedK = 905476685;
        xorSeed = 1323303213;
        tableOffset = -2036133539;
        tableBytes = new byte[]{};
    }

    static void initDecodeA() {
        decodeTableA = new byte[]{};
        decodeOffsetA = 145;
    }

    static void initDecodeD() {
        decodeTableD = new byte[]{};
        decodeOffsetD = 131;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
