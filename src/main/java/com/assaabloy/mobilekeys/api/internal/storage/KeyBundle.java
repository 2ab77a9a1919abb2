/*
 * Holds an array of keys and a seed byte array, stored and handed out through ArrayUtils.copy, and
 * reports whether each is present. hasKeys and hasSeed both go through dispatch, which branches on
 * the sum of its first two arguments. A sum of 1 runs the keys check inline, and any other sum
 * calls seedPresent. Both checks report true only for an array that is non-null and non-empty.
 */
package com.assaabloy.mobilekeys.api.internal.storage;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

final class KeyBundle {

    private static int seedCounter = 1;

    private static int mixCounter;

    /**
     * The constructor replaces these empty defaults, and the presence checks accept null and
     * report it as absent.
     */
    private byte[][] keys = new byte[0][0];

    private byte[] seed = new byte[0];

    public static Object dispatch(Object[] methodParameters, int first, int second, int third) {
        int notSecond = ~second;
        int notThird = ~third;
        int either = notSecond | notThird;
        Object result;
        // The terms reduce to first + second for all inputs, and the third argument never affects
        // the branch. hasKeys passes 1306393338 and -1306393337, which sum to 1, and hasSeed
        // passes a pair that sums to 0.
        if (first * 51 + second * -49 + (first | third) * -50 + (~(~first | notSecond | third) | ~(either | first)) * 50
                + (~(first | notThird) | (~(notSecond | first) | ~either)) * 50 != 1) {
            result = seedPresent(methodParameters);
        } else {
            KeyBundle bundle = (KeyBundle) methodParameters[0];
            int step = mixCounter + 71;
            int reduced = step % 128;
            seedCounter = reduced;
            byte[][] keys = bundle.keys;
            if (keys != null) {
                int next = reduced + 51;
                int nextReduced = next % 128;
                mixCounter = nextReduced;
                // A keys array of length 0 counts as absent even though it is not null. The inner
                // arrays are not inspected.
                if (keys.length > 0) {
                    int mixedFirst = ((nextReduced | 0x4f) << 1) - (nextReduced ^ 0x4f);
                    seedCounter = mixedFirst % 128;
                    int mixedSecond = ((nextReduced | 0x43) << 1) - (nextReduced ^ 0x43);
                    seedCounter = mixedSecond % 128;
                    return true;
                }
            }
            int tail = (reduced ^ 0x17) + ((reduced & 0x17) << 1);
            mixCounter = tail % 128;
            result = false;
        }
        return result;
    }

    KeyBundle(byte[][] keys, byte[] seed) {
        this.keys = ArrayUtils.copy(keys);
        this.seed = ArrayUtils.copy(seed);
    }

    /**
     * Returns what ArrayUtils.copy gives for the stored keys, not the field itself.
     */
    final byte[][] copyKeys() {
        int step = mixCounter + 71;
        seedCounter = step % 128;
        byte[][] copy = ArrayUtils.copy(keys);
        int next = mixCounter + 93;
        seedCounter = next % 128;
        if (next % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return copy;
    }

    final byte[] copySeed() {
        int mix = mixCounter;
        int step = ((mix | 0x63) << 1) - (mix ^ 0x63);
        seedCounter = step % 128;
        byte[] copy = ArrayUtils.copy(seed);
        int next = seedCounter + 113;
        mixCounter = next % 128;
        return copy;
    }

    /**
     * Reaches its true result only when seed is non-null and holds at least one byte.
     */
    private static Object seedPresent(Object[] methodParameters) {
        KeyBundle bundle = (KeyBundle) methodParameters[0];
        int mix = mixCounter;
        int step = ((mix | 0x1f) << 1) - (mix ^ 0x1f);
        int reduced = step % 128;
        seedCounter = reduced;
        byte[] seed = bundle.seed;
        if (seed != null) {
            int next = ((reduced | 0x6b) << 1) - (reduced ^ 0x6b);
            mixCounter = next % 128;
            if (seed.length > 0) {
                int mixedFirst = ((reduced | 0x1f) << 1) - (reduced ^ 0x1f);
                mixCounter = mixedFirst % 128;
                int mixedSecond = (reduced ^ 0xb) + ((reduced & 0xb) << 1);
                mixCounter = mixedSecond % 128;
                if (mixedSecond % 2 != 0) {
                    ((Object) null).hashCode();
                    throw null;
                }
                return true;
            }
        }
        return false;
    }

    final boolean hasKeys() {
        return (Boolean) dispatch(new Object[]{this}, 1306393338, -1306393337, System.identityHashCode(this));
    }

    final boolean hasSeed() {
        return (Boolean) dispatch(new Object[]{this}, -2074757485, 2074757485, System.identityHashCode(this));
    }

}
