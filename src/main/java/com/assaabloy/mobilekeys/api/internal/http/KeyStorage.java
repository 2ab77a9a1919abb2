/*
 * Keeps at most one key record in the app's SharedPreferences and exposes it through the Queue
 * contract. offer writes the token, id and type under three string keys, but only when size
 * reports zero; peek and the iterator read them back, poll returns the record and deletes it, and
 * clear wipes the whole preferences file. Each operation reaches the preferences through
 * getPreferences, which dispatches on its selector numbers, and every key name is built at run
 * time by decodeName. Static mod-128 counters shared by all instances are rewritten along the way.
 */
package com.assaabloy.mobilekeys.api.internal.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.selvarel.stream.Counter;

import java.lang.reflect.Method;
import java.util.AbstractQueue;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;

/**
 * Storage class implementing key queue.
 */
public final class KeyStorage extends AbstractQueue implements Queue {
    /**
     * Table that decodeBytes reads from its running position; initByteTable sets it.
     */
    private static byte[] initBytes = null;
    private static int initOffset = 0;
    /**
     * Handed unchanged to the reflective mix step of decodeName for every character, so changing
     * it changes every decoded name.
     */
    private static long seed;
    /**
     * Source characters for decodeName; each call reads length of them starting at its offset, so
     * offset plus length must stay within the array.
     */
    private static char[] keyChars;
    // control-flow counters
    private static int indexA;
    private static int indexB;
    private static int stateE;
    private static int stateC;
    /**
     * Read only by getPreferences to open the backing preferences.
     */
    private final Context context;

    /**
     * Sets the byte table and its offset; the static block calls it first, so decodeBytes finds a
     * table before any instance exists.
     */
    static void initByteTable() {
        initBytes = new byte[]{};
        initOffset = 56;
    }

    static {
        // Runs once per class load, setting the tables, the seed and the counters before any
        // instance method can decode a name.
        initByteTable();
        indexA = 0;
        indexB = 1;
        stateE = 0;
        stateC = 1;
        initConstants();
        AudioTrack.getMinVolume();
        Drawable.resolveOpacity(0, 0);
        TypedValue.complexToFloat(0);
        PointF.length(0.0F, 0.0F);
        SystemClock.uptimeMillis();
        View.getDefaultSize(0, 0);
        SystemClock.uptimeMillis();
        CdmaCellLocation.convertQuartSecToDecDegrees(0);
        View.getDefaultSize(0, 0);
        ExpandableListView.getPackedPositionChild(0L);
        ViewConfiguration.getPressedStateDuration();
        View.MeasureSpec.getMode(0);
        int step = stateC + 89;
        stateE = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
    }

    /**
     * Dispatches on the given selector values: either opens the backing preferences
     * or removes and returns the first stored record.
     */
    public static Object getPreferences(Object[] args, int opcode, int operand, int identity) {
        // These partial bit combinations of the three selectors are reused as terms in the
        // weighted sum below.
        int notOperand = ~operand;
        int neitherOpcodeNorIdentity = ~(opcode | identity);
        int notOpcode = ~opcode;
        int opcodeWithoutOperand = ~(notOpcode | operand);
        Object result;
        // The weighted sum picks the branch: a result of exactly 1 opens the preferences, any
        // other value goes to readEntry. Callers passing 125558130 and -125558129 cast the result
        // to SharedPreferences, while poll passes 1161489986 and -1161489986 and returns the
        // result as the queue head.
        if (opcode * -813 + operand * 408 + (~(notOperand | opcode) | neitherOpcodeNorIdentity) * -814
                + (~(notOperand | ~identity) | opcodeWithoutOperand | neitherOpcodeNorIdentity) * 407
                + (~(notOpcode | identity) | opcodeWithoutOperand | ~(operand | identity)) * 407 != 1) {
            result = readEntry(args);
        } else {
            // args[0] must hold the KeyStorage whose context opens the file.
            KeyStorage keyStorage = (KeyStorage) args[0];
            int step = stateC + 81;
            stateE = step % 128;
            int parity = step % 2;
            Context storageContext = keyStorage.context;
            // The counter parity chooses between two sets of name arguments and two open modes;
            // the even branch passes mode 0, Context.MODE_PRIVATE.
            if (parity != 0) {
                int nameLength = ExpandableListView.getPackedPositionType(0L) * 2;
                int nameOffset = TextUtils.getOffsetBefore("", 0) * 74;
                char nameMask = (char) (40880 % ExpandableListView.getPackedPositionGroup(1L));
                Object[] name = new Object[1];
                decodeName(nameLength, nameOffset, nameMask, name);
                result = storageContext.getSharedPreferences(((String) name[0]).intern(), 1);
            } else {
                int nameLength = 3 - ExpandableListView.getPackedPositionType(0L);
                int nameOffset = TextUtils.getOffsetBefore("", 0) + 79;
                char nameMask = (char) (ExpandableListView.getPackedPositionGroup(0L) + 40880);
                Object[] name = new Object[1];
                decodeName(nameLength, nameOffset, nameMask, name);
                result = storageContext.getSharedPreferences(((String) name[0]).intern(), 0);
            }
            int nextStep = stateE + 117;
            stateC = nextStep % 128;
        }
        return result;
    }

    /**
     * Takes the storage from args[0] and returns its removed record, or null when no token is
     * stored.
     */
    private static Object readEntry(Object[] args) {
        KeyStorage keyStorage = (KeyStorage) args[0];
        int step = stateE + 5;
        stateC = step % 128;
        KeyRecord keyRecord = keyStorage.removeFirst();
        int nextStep = stateC + 85;
        stateE = nextStep % 128;
        if (nextStep % 2 != 0) {
            int fault = 8 / 0;
        }
        return keyRecord;
    }

    @Override
    public final boolean offer(Object object) {
        int step = stateC + 73;
        stateE = step % 128;
        boolean written = writeEntry((KeyRecord) object);
        int nextStep = stateC + 123;
        stateE = nextStep % 128;
        return written;
    }

    @Override
    public final Object peek() {
        int step = stateE + 61;
        stateC = step % 128;
        KeyRecord keyRecord = readFirst();
        int nextStep = stateE + 125;
        stateC = nextStep % 128;
        if (nextStep % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return keyRecord;
    }

    /**
     * Nothing is read or written here; every operation opens the preferences again through
     * getPreferences.
     */
    public KeyStorage(Context context) {
        this.context = context;
    }

    @Override
    public final Iterator<KeyRecord> iterator() {
        int step = stateE + 91;
        stateC = step % 128;
        int nextStep;
        if (step % 2 == 0) {
            boolean empty = isEmpty();
            int fault = 66 / 0;
            if (empty) {
                nextStep = stateE + 23;
                stateC = nextStep % 128;
                return Collections.<KeyRecord>emptyList().iterator();
            }
        } else if (isEmpty()) {
            nextStep = stateE + 23;
            stateC = nextStep % 128;
            return Collections.<KeyRecord>emptyList().iterator();
        }
        // isEmpty is inherited from AbstractCollection and calls size, so emptiness here rests on
        // the token entry alone.
        return Arrays.asList(new KeyRecord[]{readFirst()}).iterator();
    }

    @Override
    public final int size() {
        SharedPreferences preferences = (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
                System.identityHashCode(this));
        int tokenKeyLength = 15 - MotionEvent.axisFromString("");
        int tokenKeyOffset = ViewConfiguration.getWindowTouchSlop() >> 8;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        char tokenKeyMask = (char) (1 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1));
        Object[] tokenKey = new Object[1];
        decodeName(tokenKeyLength, tokenKeyOffset, tokenKeyMask, tokenKey);
        if (preferences.getString(((String) tokenKey[0]).intern(), null) == null) {
            int step = stateC + 125;
            stateE = step % 128;
            if (step % 2 != 0) {
                return 1;
            }
            return 0;
        }
        int step = stateE + 107;
        stateC = step % 128;
        if (step % 2 == 0) {
            throw null;
        }
        return 1;
    }

    /**
     * Writes a record only into empty storage and returns false instead of overwriting, which
     * keeps the queue at one entry; a null record is rejected with an IllegalArgumentException
     * whose message is decoded at run time.
     */
    private boolean writeEntry(KeyRecord keyRecord) {
        int step = stateE + 99;
        stateC = step % 128;
        if (keyRecord != null) {
            if (isEmpty()) {
                // All three puts share one editor chain and end in a single commit, so the entries
                // are applied together and written synchronously.
                SharedPreferences.Editor editor = ((SharedPreferences) getPreferences(new Object[]{this}, 125558130,
                        -125558129, System.identityHashCode(this))).edit();
                int tokenKeyLength = (ViewConfiguration.getJumpTapTimeout() >> 16) + 16;
                float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                int tokenKeyOffset = complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1;
                char tokenKeyMask = (char) (ViewConfiguration.getScrollBarSize() >> 8);
                Object[] tokenKey = new Object[1];
                decodeName(tokenKeyLength, tokenKeyOffset, tokenKeyMask, tokenKey);
                SharedPreferences.Editor tokenEditor = editor.putString(((String) tokenKey[0]).intern(),
                        keyRecord.token);
                int idKeyLength = 12 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
                int idKeyOffset = 48 - View.MeasureSpec.getSize(0);
                char idKeyMask = (char) (ViewConfiguration.getPressedStateDuration() >> 16);
                Object[] idKey = new Object[1];
                decodeName(idKeyLength, idKeyOffset, idKeyMask, idKey);
                SharedPreferences.Editor idEditor = tokenEditor.putString(((String) idKey[0]).intern(), keyRecord.id);
                int typeKeyLength = (KeyEvent.getMaxKeyCode() >> 16) + 19;
                int typeKeyOffset = (ViewConfiguration.getJumpTapTimeout() >> 16) + 60;
                double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                char typeKeyMask = (char) ((convertQuartSecToDecDegrees > 0.0 ? 1
                        : convertQuartSecToDecDegrees == 0.0 ? 0 : -1) + 10143);
                Object[] typeKey = new Object[1];
                decodeName(typeKeyLength, typeKeyOffset, typeKeyMask, typeKey);
                // keyType must not be null because its text is stored, and readFirst parses that
                // text with RequestType.valueOf, so it has to match a constant name.
                idEditor.putString(((String) typeKey[0]).intern(), keyRecord.keyType.toString()).commit();
                return true;
            }
            int nextStep = stateE + 47;
            stateC = nextStep % 128;
            return false;
        }
        // Reached only when the record is null.
        int messageLength = 32 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
        long uptimeMillis = SystemClock.uptimeMillis();
        int messageOffset = (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 15;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        char messageMask = (char) ((elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) - 1);
        Object[] message = new Object[1];
        decodeName(messageLength, messageOffset, messageMask, message);
        String text = ((String) message[0]).intern();
        throw new IllegalArgumentException(text);
    }

    /**
     * Reads the record before deleting it so the caller still receives its values; when storage is
     * empty it returns null and writes nothing.
     */
    private KeyRecord removeFirst() {
        int step = stateE + 19;
        stateC = step % 128;
        KeyRecord keyRecord = readFirst();
        if (keyRecord != null) {
            SharedPreferences.Editor editor = ((SharedPreferences) getPreferences(new Object[]{this}, 125558130,
                    -125558129, System.identityHashCode(this))).edit();
            int tokenKeyLength = ImageFormat.getBitsPerPixel(0) + 17;
            int tokenKeyOffset = TextUtils.indexOf("", "");
            char tokenKeyMask = (char) KeyEvent.keyCodeFromString("");
            Object[] tokenKey = new Object[1];
            decodeName(tokenKeyLength, tokenKeyOffset, tokenKeyMask, tokenKey);
            // Only the token and id entries are removed; the type entry stays, which leaves the
            // storage empty because size and readFirst both key off the token.
            SharedPreferences.Editor tokenEditor = editor.remove(((String) tokenKey[0]).intern());
            int idKeyLength = Color.blue(0) + 12;
            int idKeyOffset = (ViewConfiguration.getWindowTouchSlop() >> 8) + 48;
            char idKeyMask = (char) (ViewConfiguration.getJumpTapTimeout() >> 16);
            Object[] idKey = new Object[1];
            decodeName(idKeyLength, idKeyOffset, idKeyMask, idKey);
            tokenEditor.remove(((String) idKey[0]).intern()).commit();
        }
        int nextStep = stateC + 9;
        stateE = nextStep % 128;
        return keyRecord;
    }

    /**
     * Builds a record from the three stored strings and returns null when the token is missing,
     * even if id or type entries remain; the id may come back null, but a stored token requires a
     * stored type that valueOf accepts.
     */
    private KeyRecord readFirst() {
        int step = stateC + 13;
        stateE = step % 128;
        SharedPreferences tokenPreferences = (SharedPreferences) getPreferences(new Object[]{this}, 125558130,
                -125558129, System.identityHashCode(this));
        int tokenKeyLength = (android.os.Process.myTid() >> 22) + 16;
        int tokenKeyOffset = -1 - TextUtils.lastIndexOf("", '0', 0, 0);
        char tokenKeyMask = (char) (ViewConfiguration.getKeyRepeatDelay() >> 16);
        Object[] tokenKey = new Object[1];
        decodeName(tokenKeyLength, tokenKeyOffset, tokenKeyMask, tokenKey);
        String token = tokenPreferences.getString(((String) tokenKey[0]).intern(), null);
        SharedPreferences idPreferences = (SharedPreferences) getPreferences(new Object[]{this}, 125558130,
                -125558129, System.identityHashCode(this));
        int idKeyLength = 12 - ExpandableListView.getPackedPositionGroup(0L);
        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        int idKeyOffset = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 48;
        char idKeyMask = (char) (ImageFormat.getBitsPerPixel(0) + 1);
        Object[] idKey = new Object[1];
        decodeName(idKeyLength, idKeyOffset, idKeyMask, idKey);
        String id = idPreferences.getString(((String) idKey[0]).intern(), null);
        SharedPreferences typePreferences = (SharedPreferences) getPreferences(new Object[]{this}, 125558130,
                -125558129, System.identityHashCode(this));
        int typeKeyLength = 19 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
        int typeKeyOffset = Color.argb(0, 0, 0, 0) + 60;
        long groupPosition = ExpandableListView.getPackedPositionForGroup(0);
        char typeKeyMask = (char) (10143 - (groupPosition < 0L ? -1 : groupPosition == 0L ? 0 : 1));
        Object[] typeKey = new Object[1];
        decodeName(typeKeyLength, typeKeyOffset, typeKeyMask, typeKey);
        String keyType = typePreferences.getString(((String) typeKey[0]).intern(), null);
        if (token != null) {
            KeyRecord keyRecord = new KeyRecord(id, token, ServerClient.RequestType.valueOf(keyType));
            int nextStep = stateC + 91;
            stateE = nextStep % 128;
            if (nextStep % 2 != 0) {
                int fault = 69 / 0;
            }
            return keyRecord;
        }
        return null;
    }

    /**
     * Decodes a string of the given length from the key table through reflectively resolved helpers.
     */
    private static void decodeName(int length, int offset, char mask, Object[] out) {
        // Every failure inside, reflective ones included, leaves through rethrow with its own
        // type, so callers get it without any checked-exception declaration.
        try {
            // Counter is a mutable holder that advances only through the reflected two-argument
            // method; both passes reuse it after resetting value to 0.
            Counter counter = new Counter();
            // Holds one mixed value per output character until the second pass narrows them.
            long[] decoded = new long[length];
            counter.value = 0;
            Throwable failure;
            while (true) {
                // Once every position is mixed, the second pass copies each long into a char and
                // builds the string placed in out[0].
                if (counter.value >= length) {
                    char[] chars = new char[length];
                    counter.value = 0;
                    int step = indexB + 25;
                    indexA = step % 128;
                    while (true) {
                        if (counter.value >= length) {
                            String name = new String(chars);
                            int nextStep = indexA + 37;
                            indexB = nextStep % 128;
                            if (nextStep % 2 == 0) {
                                throw null;
                            }
                            out[0] = name;
                            return;
                        }
                        // The cast keeps only the low 16 bits, so 0x10041 becomes 0x0041.
                        chars[counter.value] = (char) (int) decoded[counter.value];
                        try {
                            Object[] incrementArgs = new Object[2];
                            incrementArgs[1] = counter;
                            incrementArgs[0] = counter;
                            // Resolved methods are stored in ReflectionCache.cache under fixed
                            // integer keys, so class lookup and getMethod run only when the cache
                            // has no entry for that key.
                            Object method = ReflectionCache.cache.get(-1046026790);
                            if (method == null) {
                                Class type = (Class) ReflectionCache.resolveClass(TextUtils.indexOf("", '0') + 2028,
                                        (char) (59588 - (ViewConfiguration.getLongPressTimeout() >> 16)),
                                        (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 20);
                                byte first = (byte) 0;
                                byte second = first;
                                Object[] methodName = new Object[1];
                                decodeBytes(first, second, second, methodName);
                                method = type.getMethod((String) methodName[0], Object.class, Object.class);
                                ReflectionCache.cache.put(-1046026790, method);
                            }
                            ((Method) method).invoke(null, incrementArgs);
                        } catch (Throwable error) {
                            failure = error;
                            break;
                        }
                    }
                    break;
                }
                int index = counter.value;
                // Reads the source char at offset plus position; reading past the array end throws
                // ArrayIndexOutOfBoundsException, which the outer catch passes through rethrow.
                char encoded = keyChars[offset + counter.value];
                long transformed;
                try {
                    Object[] transformArgs = {(int) encoded};
                    Object method = ReflectionCache.cache.get(-1082056856);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.resolveClass(KeyEvent.keyCodeFromString("")
                                + 1908, (char) (KeyEvent.getMaxKeyCode() >> 16), 20 - Color.red(0));
                        byte first = (byte) 0;
                        byte second = (byte) (first + 1);
                        Object[] methodName = new Object[1];
                        decodeBytes(first, second, (byte) (second - 1), methodName);
                        method = type.getMethod((String) methodName[0], int.class);
                        ReflectionCache.cache.put(-1082056856, method);
                    }
                    // The static single-int method turns the source char into a value that must be
                    // a Long for the unboxing cast.
                    transformed = (Long) ((Method) method).invoke(null, transformArgs);
                } catch (Throwable error) {
                    failure = error;
                    break;
                }
                long position = counter.value;
                long currentSeed = seed;
                long mixed;
                try {
                    // The static mix method receives, in order, the transformed value, the
                    // position, the shared seed and the mask widened to int.
                    Object[] mixArgs = new Object[4];
                    mixArgs[3] = (int) mask;
                    mixArgs[2] = currentSeed;
                    mixArgs[1] = position;
                    mixArgs[0] = transformed;
                    Object method = ReflectionCache.cache.get(1116823229);
                    if (method == null) {
                        float complexToFloat = TypedValue.complexToFloat(0);
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        method = ((Class) ReflectionCache.resolveClass(472
                                - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                                (char) (1 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)),
                                (ViewConfiguration.getJumpTapTimeout() >> 16) + 53))
                                .getMethod("", long.class, long.class, long.class, int.class);
                        ReflectionCache.cache.put(1116823229, method);
                    }
                    mixed = (Long) ((Method) method).invoke(null, mixArgs);
                } catch (Throwable error) {
                    failure = error;
                    break;
                }
                decoded[index] = mixed;
                try {
                    Object[] incrementArgs = new Object[2];
                    incrementArgs[1] = counter;
                    incrementArgs[0] = counter;
                    Object method = ReflectionCache.cache.get(-1046026790);
                    if (method == null) {
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        Class type = (Class) ReflectionCache.resolveClass(2028
                                - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1),
                                (char) (Color.rgb(0, 0, 0) + 16836804), (ViewConfiguration.getEdgeSlop() >> 16) + 20);
                        byte first = (byte) 0;
                        byte second = first;
                        Object[] methodName = new Object[1];
                        decodeBytes(first, second, second, methodName);
                        method = type.getMethod((String) methodName[0], Object.class, Object.class);
                        ReflectionCache.cache.put(-1046026790, method);
                    }
                    ((Method) method).invoke(null, incrementArgs);
                    continue;
                } catch (Throwable error) {
                    failure = error;
                }
                break;
            }
            // Method.invoke wraps errors from the called method in InvocationTargetException, so
            // its cause is thrown when present, surfacing the original exception.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Clears every entry in the preferences file, not only the three record keys, and commits
     * synchronously.
     */
    @Override
    public final void clear() {
        int step = stateC + 69;
        stateE = step % 128;
        if (step % 2 != 0) {
            ((SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
                    System.identityHashCode(this))).edit().clear().commit();
            ((Object) null).hashCode();
            throw null;
        }
        ((SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
                System.identityHashCode(this))).edit().clear().commit();
    }

    /**
     * Sets the source characters and the seed used by every decodeName call; the static block runs
     * it after initByteTable.
     */
    static void initConstants() {
        keyChars = new char[]{};
        seed = -752186151706873198L;
    }

    @Override
    public final Object poll() {
        return getPreferences(new Object[]{this}, 1161489986, -1161489986, System.identityHashCode(this));
    }

    /**
     * Wraps the same selector call the other methods make inline when they need the preferences.
     */
    private SharedPreferences getStorePreferences() {
        return (SharedPreferences) getPreferences(new Object[]{this}, 125558130, -125558129,
                System.identityHashCode(this));
    }

    /**
     * Decodes a short string from the byte table.
     */
    private static void decodeBytes(short count, int base, int offset, Object[] out) {
        // Starts from 110 minus three times base and writes count times 3 plus 1 bytes, each later
        // byte being the previous value minus the next table entry; count 0 gives one byte and
        // count 1 gives four, and with offset 0 the first table read is index 4, since position is
        // incremented before each read.
        byte[] table = initBytes;
        int value = 110 - base * 3;
        int length = count * 3 + 1;
        int position = 3 - offset * 4;
        byte[] bytes = new byte[length];
        int written;
        // With no table, the starting value becomes position minus value instead.
        if (table == null) {
            value = -value + position;
            written = 0;
        } else {
            written = 0;
        }
        while (true) {
            position++;
            int next = written + 1;
            bytes[written] = (byte) value;
            if (next == length) {
                // The high-byte constructor with 0 maps each byte to the char holding that low
                // byte, as Latin-1 does.
                out[0] = new String(bytes, 0);
                return;
            }
            value = -table[position] + value;
            written = next;
        }
    }

    /**
     * The cast to T is erased, so a checked throwable passes without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(...) so the compiler
     * treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
