/*
 * Lists the mobile keys stored on a Seos secure element. A public list call opens an admin session
 * through the injected SeosSecureElementSession, sends a list-ADF command through fetchAdfMap,
 * dispatch and listAdfs, checks the result status, and turns each Oid-to-Metadata entry of the
 * response into a MobileKey. The session is closed whether the fetch succeeds or throws. decode
 * and decodeName build message and method names at runtime, and the helper methods they resolve by
 * reflection are cached in ReflectionCache under fixed int keys. Every instance shares the static
 * int fields, which most methods step modulo 128.
 */
package com.assaabloy.mobilekeys.api.internal.endpoint;

import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.readersession.SeosSecureElementSession;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.internal.util.ResultChecker;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosException;
import com.selvarel.stream.IntTriple;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class MobileKeyLister {
    /**
     * Byte table read by decodeName; initStatics sets it to a non-null array before any other
     * method can run.
     */
    private static byte[] bytes = null;
    private static int tableSize = 0;
    /**
     * savedIndex and savedCounter are stepped only by decode, always kept in 0..127 by the modulo.
     */
    private static int savedIndex;
    private static int savedCounter;
    /**
     * tempIndex and counter are stepped alternately by the list, fetch and conversion methods;
     * each new value is the other plus a constant, modulo 128.
     */
    private static int tempIndex;
    private static int counter;
    /**
     * Passed as the second int argument to the per-character helper that decode invokes by
     * reflection.
     */
    private static int seed;
    /**
     * Opens a fresh session for every fetch; the session is never kept between calls.
     */
    private final SeosSecureElementSession sessionFactory;

    public MobileKeyLister(SeosSecureElementSession sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Passes false as the all flag to listAdf. As a worked step, with tempIndex 0 the counter
     * becomes 97 before the fetch.
     */
    public final List<MobileKey> listKeys() throws SessionException {
        int step = tempIndex + 97;
        counter = step % 128;
        List<MobileKey> list = fetchKeys(false);
        int nextStep = counter + 67;
        tempIndex = nextStep % 128;
        return list;
    }

    /**
     * The all flag comes from the parity of tempIndex + 31. With tempIndex 0 the step is 31, which
     * is odd, so all is true; with tempIndex 1 the step is 32, which is even, so all is false.
     */
    public final List<MobileKey> listAllKeys() throws SessionException {
        int step = tempIndex + 31;
        counter = step % 128;
        return fetchKeys(step % 2 != 0);
    }

    /**
     * Both branches open an admin session and convert the fetched map in the same way; the parity
     * only decides which branch runs.
     */
    private List<MobileKey> fetchKeys(boolean all) throws SessionException {
        int step = counter + 85;
        tempIndex = step % 128;
        int parity = step % 2;
        Session session = null;
        List<MobileKey> keys;
        try {
            if (parity != 0) {
                session = this.sessionFactory.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
                keys = toMobileKeys(fetchAdfMap(session, all));
            } else {
                session = this.sessionFactory.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
                keys = toMobileKeys(fetchAdfMap(session, all));
            }
        } catch (Throwable th) {
            // session is still null when openSession itself threw, so there is then nothing to
            // close.
            if (session != null) {
                session.close();
                int nextStep = counter + 123;
                tempIndex = nextStep % 128;
            }
            // The original Throwable is rethrown unchanged after cleanup, so callers see the
            // session or API exception itself.
            throw th;
        }
        // Closed only after toMobileKeys has finished, so the conversion runs while the session is
        // still open.
        session.close();
        if (parity != 0) {
            int fault = 52 / 0;
        }
        return keys;
    }

    /**
     * Takes its arguments packed, as dispatch passes them: objArr[0] must be a Session and
     * objArr[1] a Boolean, or the casts throw ClassCastException.
     */
    private static Object listAdfs(Object[] objArr) {
        Session session = (Session) objArr[0];
        boolean all = ((Boolean) objArr[1]).booleanValue();
        int step = counter + 45;
        tempIndex = step % 128;
        Map<Oid, Metadata> map;
        try {
            // The all flag is passed straight through as the second argument of the list command.
            CommandResult result = session.execute(Commands.listAdf(true, all));
            Object[] message = new Object[1];
            // Builds at runtime the message that checkStatus uses if the status is not accepted.
            decode(false, 165 - (ViewConfiguration.getWindowTouchSlop() >> 8), 6 - (KeyEvent.getMaxKeyCode() >> 16), 9 - ExpandableListView.getPackedPositionType(0L), "", message);
            ResultChecker.checkStatus(result, ((String) message[0]).intern());
            // The response data is cast to the Oid-to-Metadata map without a check, so a different
            // payload fails only when it is later used.
            map = (Map) result.responseData();
        } catch (SeosException e) {
            Object[] message = new Object[1];
            decode(true, 152 - ExpandableListView.getPackedPositionChild(0L), (ViewConfiguration.getPressedStateDuration() >> 16) + 16, 18 - (ViewConfiguration.getKeyRepeatTimeout() >> 16), "", message);
            throw new SecureElementException(((String) message[0]).intern(), e);
        } catch (Exception e) {
            throw new ApiException(InternalErrorCode.UNKNOWN_ERROR, e);
        }
        int nextStep = tempIndex + 5;
        counter = nextStep % 128;
        if (nextStep % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return map;
    }

    /**
     * Keeps the map's iteration order in the returned list. An empty map gives an empty list.
     */
    private static List<MobileKey> toMobileKeys(Map<Oid, Metadata> map) {
        LinkedList keys = new LinkedList();
        Iterator<Map.Entry<Oid, Metadata>> entries = map.entrySet().iterator();
        int step = counter + 101;
        tempIndex = step % 128;
        while (entries.hasNext()) {
            Map.Entry<Oid, Metadata> entry = entries.next();
            keys.add(new MobileKey(entry.getKey(), entry.getValue()));
        }
        return keys;
    }

    // Entry point for listAdfs; the int arguments are ignored.
    public static Object dispatch(Object[] objArr, int i, int i2, int i3) {
        return listAdfs(objArr);
    }

    // Decodes an obfuscated string and stores the result in objArr[0].
    private static void decode(boolean z, int i, int i2, int i3, String str, Object[] objArr) {
        // Works on the first i3 characters. For each index it adds i to the source character and
        // passes the sum and seed to a reflective helper that returns the final character. It then
        // rotates the buffer left by i2 and, when z is set, reverses it.
        try {
            int i5 = savedCounter + 45;
            int i6 = i5 % 128;
            savedIndex = i6;
            Object source;
            if (str != null) {
                i6 += 17;
                savedCounter = i6 % 128;
                source = str.toCharArray();
            } else {
                source = str;
            }
            char[] cArr = (char[]) source;
            IntTriple intTriple = new IntTriple();
            char[] cArr2 = new char[i3];
            // This method never advances intTriple.second itself; the reflective helper that
            // receives the triple at the end of each pass is what moves the loop forward.
            intTriple.second = 0;
            Throwable failure;
            decoding:
            while (true) {
                if (intTriple.second >= i3) {
                    // This is a left rotation by i2, which needs 0 < i2 <= i3. With i3 5 and i2 2,
                    // "abcde" becomes "cdeab".
                    if (i2 > 0) {
                        intTriple.first = i2;
                        char[] cArr3 = new char[i3];
                        System.arraycopy(cArr2, 0, cArr3, 0, i3);
                        System.arraycopy(cArr3, 0, cArr2, i3 - intTriple.first, intTriple.first);
                        System.arraycopy(cArr3, intTriple.first, cArr2, 0, i3 - intTriple.first);
                    }
                    if (z) {
                        char[] cArr4 = new char[i3];
                        intTriple.second = 0;
                        while (intTriple.second < i3) {
                            int i8 = savedCounter + 113;
                            savedIndex = i8 % 128;
                            if (i8 % 2 != 0) {
                                cArr4[intTriple.second] = cArr2[i3 >>> intTriple.second];
                                try {
                                    Object[] args = new Object[2];
                                    args[1] = intTriple;
                                    args[0] = intTriple;
                                    // The helper is looked up once through ReflectionCache, with
                                    // its name built by decodeName, and the cached Method is
                                    // reused on later calls.
                                    Object method = ReflectionCache.cache.get(-1912469676);
                                    if (method == null) {
                                        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                                        Class cls = (Class) ReflectionCache.loadClass(1907
                                                - (packedPositionForChild < 0L ? -1
                                                : packedPositionForChild == 0L ? 0 : 1),
                                                (char) TextUtils.getOffsetBefore("", 0),
                                                View.resolveSizeAndState(0, 0, 0) + 20);
                                        byte b = (byte) 0;
                                        byte b2 = b;
                                        Object[] name = new Object[1];
                                        decodeName(b, b2, b2, name);
                                        method = cls.getMethod((String) name[0], Object.class, Object.class);
                                        ReflectionCache.cache.put(-1912469676, method);
                                    }
                                    ((Method) method).invoke(null, args);
                                } catch (Throwable th) {
                                    failure = th;
                                    break decoding;
                                }
                            } else {
                                // Reverses the buffer: index k takes the character from index i3 -
                                // k - 1, so with i3 3 "abc" becomes "cba".
                                cArr4[intTriple.second] = cArr2[i3 - intTriple.second - 1];
                                try {
                                    Object[] args = new Object[2];
                                    args[1] = intTriple;
                                    args[0] = intTriple;
                                    Object method = ReflectionCache.cache.get(-1912469676);
                                    if (method == null) {
                                        Class cls = (Class) ReflectionCache.loadClass(TextUtils.getOffsetBefore("",
                                                0) + 1908, (char) TextUtils.getOffsetAfter("", 0),
                                                20 - TextUtils.getOffsetAfter("", 0));
                                        byte b = (byte) 0;
                                        byte b2 = b;
                                        Object[] name = new Object[1];
                                        decodeName(b, b2, b2, name);
                                        method = cls.getMethod((String) name[0], Object.class, Object.class);
                                        ReflectionCache.cache.put(-1912469676, method);
                                    }
                                    ((Method) method).invoke(null, args);
                                } catch (Throwable th) {
                                    failure = th;
                                    break decoding;
                                }
                            }
                        }
                        cArr2 = cArr4;
                    }
                    objArr[0] = new String(cArr2);
                    return;
                }
                // third keeps the raw source character, and the offset i is added to it before the
                // helper transforms it.
                intTriple.third = cArr[intTriple.second];
                cArr2[intTriple.second] = (char) (i + intTriple.third);
                int index = intTriple.second;
                char c = cArr2[index];
                int key = seed;
                char charValue;
                try {
                    Object[] args = new Object[2];
                    args[1] = key;
                    args[0] = (int) c;
                    // The helper receives the character code and seed and returns a Character,
                    // which replaces the slot at the index captured before the call.
                    Object method = ReflectionCache.cache.get(-858023218);
                    if (method == null) {
                        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                        int classIndex = (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 2623;
                        char classKey = (char) (31791 - TextUtils.lastIndexOf("", '0', 0, 0));
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        method = ((Class) ReflectionCache.loadClass(classIndex, classKey,
                                (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 17))
                                .getMethod("", int.class, int.class);
                        ReflectionCache.cache.put(-858023218, method);
                    }
                    charValue = (Character) ((Method) method).invoke(null, args);
                } catch (Throwable th) {
                    failure = th;
                    break;
                }
                cArr2[index] = charValue;
                try {
                    Object[] args = new Object[2];
                    args[1] = intTriple;
                    args[0] = intTriple;
                    Object method = ReflectionCache.cache.get(-1912469676);
                    if (method == null) {
                        Class cls = (Class) ReflectionCache.loadClass(AndroidCharacter.getMirror('0')
                                + 1860, (char) (TextUtils.lastIndexOf("", '0', 0, 0) + 1),
                                (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 20);
                        byte b = (byte) 0;
                        byte b2 = b;
                        Object[] name = new Object[1];
                        decodeName(b, b2, b2, name);
                        method = cls.getMethod((String) name[0], Object.class, Object.class);
                        ReflectionCache.cache.put(-1912469676, method);
                    }
                    ((Method) method).invoke(null, args);
                    continue;
                } catch (Throwable th) {
                    failure = th;
                }
                break;
            }
            // Method.invoke wraps a helper's own exception in InvocationTargetException, so the
            // cause is thrown when present to surface the helper's real error.
            Throwable cause = failure.getCause();
            if (cause != null) {
                throw cause;
            }
            throw failure;
        } catch (Throwable th) {
            // rethrow lets checked Throwables leave this method without a throws clause.
            throw rethrow(th);
        }
    }

    private static Map<Oid, Metadata> fetchAdfMap(Session session, boolean all) {
        // Packs the session and the boxed flag in the order that listAdfs unpacks them.
        return (Map) dispatch(new Object[]{session, Boolean.valueOf(all)}, 1122244611, -1122244611, (int) System.currentTimeMillis());
    }

    // Builds a method name from the byte table and stores it in objArr[0].
    private static void decodeName(byte b, byte b2, byte b3, Object[] objArr) {
        // With all three arguments 0, as every caller here passes them, i starts at 4, i2 at 66,
        // the output array has length 1 and i4 is 0.
        int i = 4 - b3 * 2;
        int i2 = b2 * 3 + 66;
        byte[] bArr = bytes;
        int i3 = b * 3;
        byte[] bArr2 = new byte[1 - i3];
        int i4 = 0 - i3;
        int i5;
        if (bArr == null) {
            // Runs only when the table is null, which cannot happen after initStatics.
            i2 = i + -i2;
            i++;
            i5 = 0;
        } else {
            i5 = 0;
        }
        while (true) {
            bArr2[i5] = (byte) i2;
            // The byte is stored before the end test, so the loop writes i4 + 1 bytes; with zero
            // arguments it stops after one byte and never reads bArr.
            if (i5 == i4) {
                // With hibyte 0, the deprecated hibyte String constructor maps each byte to the
                // char with the same low eight bits.
                objArr[0] = new String(bArr2, 0);
                return;
            }
            i5++;
            i2 += -bArr[i];
            i++;
        }
    }

    /**
     * Runs first in the static initializer, ahead of the counter and seed assignments.
     */
    static void initStatics() {
        bytes = new byte[]{};
        tableSize = 19;
    }

    static {
        initStatics();
        savedIndex = 0;
        savedCounter = 1;
        tempIndex = 0;
        counter = 1;
        seed = 1656209843;
    }

    /**
     * The unchecked cast to T is erased at runtime, so the Throwable is thrown as it is and
     * callers need not declare checked exceptions.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
