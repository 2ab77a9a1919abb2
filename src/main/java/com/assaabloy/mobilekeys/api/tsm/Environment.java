/*
 * Defines named server endpoints, each pairing a parsed HttpUrl with an OkHttp certificate pin, a
 * display name and a numeric code. Three shared instances, PROD, INTEGRATION and NONE, are built
 * in the static initializer. The production and staging URLs and pins come from decodeString,
 * which rebuilds each string from per-character values returned by helper methods found through
 * reflection, then XORs them with xorKey. decodeMethodName builds those helpers' names from
 * cipherBytes, so initCipherBytes and initXorKey must run before any decodeString call. Callers
 * may also create custom environments, which are validated and always get CUSTOM_ENVIRONMENT_CODE.
 */
package com.assaabloy.mobilekeys.api.tsm;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.common.tools.StringUtils;
import com.selvarel.stream.Slot;

import java.lang.reflect.Method;

import okhttp3.HttpUrl;

/**
 * The Environment class holds data about the environments, such as the URL, public key for pinning and display name.
 */
public class Environment {

    /**
     * The Environment for Staging.
     */
    public static final Environment INTEGRATION;

    /**
     * The Environment for Production.
     */
    public static final Environment PROD;

    /**
     * Null environment
     */
    public static final Environment NONE;

    /**
     * Null when HttpUrl.parse cannot parse the constructor's string; only the three-argument
     * constructor rejects that case.
     */
    private final HttpUrl url;
    private final String publicKey;
    private final String displayName;
    /**
     * Identifies the environment: 0 for PROD, 5 for INTEGRATION, -1 for NONE, and
     * CUSTOM_ENVIRONMENT_CODE for every instance made by the three-argument constructor.
     */
    private final int code;
    public static final int CUSTOM_ENVIRONMENT_CODE = 4;
    /**
     * Holds the deltas that decodeMethodName sums into method names; set by initCipherBytes.
     */
    private static byte[] cipherBytes = null;
    private static int cipherOffset = 0;

    /**
     * Combined with a fixed constant into the mask that decodeString applies to every value it
     * gets back.
     */
    private static long xorKey;

    /**
     * Kept within 0..127 by the mod 128 updates in decodeString.
     */
    private static int counterA;
    private static int counterB;
    /**
     * Read and updated with mod 128 arithmetic at the end of the static initializer.
     */
    private static int stateE;
    private static int stateA;

    /**
     * Constructor
     *
     * @param url         URL
     * @param displayName Environment displayed name
     * @param code        Code
     * @param publicKey   Pinned public key
     */
    public Environment(String url, String displayName, int code, String publicKey) {
        // HttpUrl.parse returns null rather than throwing on malformed input, so url may be null
        // after this constructor.
        this.url = HttpUrl.parse(url);
        this.displayName = displayName;
        this.code = code;
        this.publicKey = publicKey;
    }

    /**
     * Create custom environment
     *
     * @param url         Environment URL
     * @param displayName Environment displayed name
     * @param publicKey   Environment public key
     */
    public Environment(String url, String displayName, String publicKey) {
        this(url, displayName, CUSTOM_ENVIRONMENT_CODE, publicKey);

        // Checked after delegating because the delegated constructor has already parsed the URL; a
        // null url means HttpUrl.parse rejected it.
        if (StringUtils.isEmpty(url) || this.url == null) {
            //noinspection ConstantConditions
            throw new IllegalArgumentException("URL is malformed");
        }

        if (StringUtils.isEmpty(publicKey)) {
            //noinspection ConstantConditions
            throw new IllegalArgumentException("Public key cannot be null or empty");
        }

        // OkHttp's CertificatePinner expects pins to start with 'sha1/' or 'sha256/'.
        if (!(publicKey.startsWith("sha256/") || publicKey.startsWith("sha1/"))) {
            // A bare hash with no 'sha256/' or 'sha1/' prefix is rejected here, so only pins in
            // CertificatePinner's format reach publicKey.
            throw new IllegalArgumentException("pins must start with 'sha256/' or 'sha1/' (see OKHttp's CertificatePinner): " + publicKey);
        }
    }

    /**
     * Get URL as String
     *
     * @return URL as String
     */
    public String url() {
        // Requires a successfully parsed url; the four-argument constructor does not guarantee
        // one.
        return this.url.toString();
    }

    /**
     * Environment displayed name
     *
     * @return Environment displayed name
     */
    public String displayName() {
        return displayName;
    }

    /**
     * Pinned public key value
     *
     * @return Pinned public key value
     */
    public String publicKey() {
        return publicKey;
    }

    /**
     * Returns the Code
     *
     * @return Code
     */
    public int code() {
        return code;
    }

    /**
     * Returns the Host from the HTTP URL
     *
     * @return Host from HTTP URL
     */
    public String host() {
        // Same precondition as url(): the parsed url must be non-null.
        return this.url.host();
    }

    /**
     * Casting to the unchecked type parameter T lets a checked Throwable escape without a throws
     * clause. The RuntimeException return type lets callers write throw rethrow(th), so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static void initXorKey() {
        // Must run before decodeString, because every decoded value is XORed with a mask built
        // from this field.
        xorKey = -7852123418323843815L;
    }

    static void initCipherBytes() {
        // decodeMethodName reads this array by index, so it must be set before the first
        // reflective lookup builds a method name.
        cipherBytes = new byte[]{};
        cipherOffset = 134;
    }

    // Decodes an obfuscated string constant into result[0].
    private static void decodeString(String s, int key, Object[] result) {
        try {
            int seed = counterA;
            int step = seed + 5;
            counterB = step % 128;
            if (step % 2 == 0) {
                throw null;
            }
            Object source;
            if (s != null) {
                seed += 15;
                counterB = seed % 128;
                if (seed % 2 == 0) {
                    s.toCharArray();
                    throw null;
                }
                source = s.toCharArray();
            } else {
                source = s;
            }
            char[] chars = (char[]) source;
            // The slot carries shared state across the reflective calls: limit holds the key
            // argument and base holds the index of the current character.
            Slot slot = new Slot();
            slot.limit = key;
            int length = chars.length;
            long[] values = new long[length];
            slot.base = 0;
            // Nothing in this loop body changes slot.base directly, so the loop advances only
            // through the second reflective call, which receives the slot.
            while (slot.base < chars.length) {
                int index = slot.base;
                char ch = chars[slot.base];
                long value;
                try {
                    Object[] args = new Object[3];
                    args[2] = slot;
                    args[1] = slot;
                    args[0] = (int) ch;
                    // Method objects are cached under a fixed integer id, so loading the class and
                    // building its name happen only on the first lookup for that id.
                    Object method = ReflectionCache.cache.get(-810763621);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.loadClass(1008 - (ViewConfiguration.getFadingEdgeLength() >> 16),
                                (char) ((android.os.Process.myPid() >> 22) + 62684),
                                (android.os.Process.myPid() >> 22) + 18);
                        byte zero = (byte) 0;
                        byte minusOne = (byte) (zero - 1);
                        Object[] name = new Object[1];
                        decodeMethodName(zero, minusOne, (byte) (minusOne + 1), name);
                        method = type.getMethod((String) name[0], int.class, Object.class, Object.class);
                        ReflectionCache.cache.put(-810763621, method);
                    }
                    // Passes the character's code and the slot twice; the helper's long result is
                    // unmasked on the next step.
                    value = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable th) {
                    // Method.invoke wraps exceptions from the target in InvocationTargetException;
                    // rethrowing the cause surfaces the helper's own exception.
                    Throwable cause = th.getCause();
                    throw (cause == null ? th : cause);
                }
                // The effective mask is xorKey XOR the constant, so a helper result v is stored as
                // v XOR that combined mask.
                values[index] = value ^ (xorKey ^ 0xfaa7149655534266L);
                try {
                    Object[] args = new Object[2];
                    args[1] = slot;
                    args[0] = slot;
                    Object method = ReflectionCache.cache.get(-276662121);
                    if (method == null) {
                        Class type = (Class) ReflectionCache.loadClass((ViewConfiguration.getMinimumFlingVelocity() >> 16) + 1078,
                                (char) (ViewConfiguration.getJumpTapTimeout() >> 16),
                                (ViewConfiguration.getScrollDefaultDelay() >> 16) + 19);
                        byte zero = (byte) 0;
                        byte minusOne = (byte) (zero - 1);
                        Object[] name = new Object[1];
                        decodeMethodName(zero, minusOne, (byte) -minusOne, name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        ReflectionCache.cache.put(-276662121, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable th) {
                    Throwable cause = th.getCause();
                    throw (cause == null ? th : cause);
                }
            }
            // A second pass narrows each stored long to its low 16 bits as a char, after all
            // values have been filled.
            char[] decoded = new char[length];
            slot.base = 0;
            while (slot.base < chars.length) {
                counterA = (counterB + 41) % 128;
                decoded[slot.base] = (char) values[slot.base];
                try {
                    Object[] args = new Object[2];
                    args[1] = slot;
                    args[0] = slot;
                    // Same id as the first loop, so after a non-empty first pass this lookup is a
                    // cache hit and the branch below is skipped.
                    Object method = ReflectionCache.cache.get(-276662121);
                    if (method == null) {
                        float maxVolume = AudioTrack.getMaxVolume();
                        Class type = (Class) ReflectionCache.loadClass(1079 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1),
                                (char) Drawable.resolveOpacity(0, 0),
                                19 - (ViewConfiguration.getKeyRepeatTimeout() >> 16));
                        byte zero = (byte) 0;
                        byte minusOne = (byte) (zero - 1);
                        Object[] name = new Object[1];
                        decodeMethodName(zero, minusOne, (byte) -minusOne, name);
                        method = type.getMethod((String) name[0], Object.class, Object.class);
                        ReflectionCache.cache.put(-276662121, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable th) {
                    Throwable cause = th.getCause();
                    throw (cause == null ? th : cause);
                }
            }
            result[0] = new String(decoded);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Builds a reflective method name from the cipher bytes into result[0].
    private static void decodeMethodName(int lengthSeed, short offsetSeed, int valueSeed, Object[] result) {
        // lengthSeed sets the output size, for example 0 gives 1 byte and -1 gives 4 bytes.
        int length = 1 - lengthSeed * 3;
        byte[] source = cipherBytes;
        int value = valueSeed * 4 + 102;
        int index = offsetSeed + 4;
        byte[] decoded = new byte[length];
        int position;
        if (source == null) {
            position = 0;
            value = index + length;
        } else {
            position = 0;
        }
        while (true) {
            int next = position + 1;
            // Each output byte is a running total: the first is value, and each later byte adds
            // the next source byte, starting at source[offsetSeed + 5]; the (byte) cast wraps
            // overflow.
            decoded[position] = (byte) value;
            index++;
            if (next == length) {
                // The String(byte[], int hibyte) constructor with hibyte 0 maps each byte to a
                // char with a zero high byte; when length is 1, the loop returns before reading
                // source.
                result[0] = new String(decoded, 0);
                return;
            }
            byte delta = source[index];
            position = next;
            value = delta + value;
        }
    }

    static {
        // Order matters: the cipher bytes and xorKey must be in place before the first
        // decodeString call below.
        initCipherBytes();
        counterA = 0;
        counterB = 1;
        stateE = 0;
        stateA = 1;
        initXorKey();
        Object[] prodUrlOut = new Object[1];
        decodeString("", 49823 - View.resolveSize(0, 0), prodUrlOut);
        // intern makes the decoded string share the pool instance with any equal literal.
        String prodUrl = ((String) prodUrlOut[0]).intern();
        Object[] prodKeyOut = new Object[1];
        decodeString("", 48989 + Color.blue(0), prodKeyOut);
        // PROD and INTEGRATION use the four-argument constructor, so their URL and pin skip the
        // checks of the custom constructor.
        PROD = new Environment(prodUrl, "Prod", 0, ((String) prodKeyOut[0]).intern());
        Object[] integrationUrlOut = new Object[1];
        decodeString("", 57586 - TextUtils.indexOf("", '0'), integrationUrlOut);
        String integrationUrl = ((String) integrationUrlOut[0]).intern();
        Object[] integrationKeyOut = new Object[1];
        decodeString("", 48989 + KeyEvent.normalizeMetaState(0), integrationKeyOut);
        INTEGRATION = new Environment(integrationUrl, "Staging", 5, ((String) integrationKeyOut[0]).intern());
        // NONE holds empty strings and code -1, and an empty string has no scheme, so
        // HttpUrl.parse leaves its url null.
        NONE = new Environment("", "", -1, "");
        int check = stateE + 5;
        stateA = check % 128;
        if (check % 2 == 0) {
            throw null;
        }
    }
}
