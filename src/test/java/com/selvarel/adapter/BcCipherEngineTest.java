/*
 * Round-trips data through BcCipherEngine using keys from CipherFactory, each filled with a fixed
 * byte pattern. run splits every input between update and doFinal, so each pass checks that the
 * two calls together return all of it with no bytes added. The other tests read key bytes back and
 * check the reason codes returned for misuse.
 */
package com.selvarel.adapter;

import static app.crypto.CipherFactoryTest.assertReason;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.crypto.CipherFactory;
import app.crypto.PrivateKey;
import app.crypto.KeyPair;
import app.crypto.KeyInfo;
import app.crypto.PublicKey;
import java.util.Arrays;
import org.junit.Test;

public class BcCipherEngineTest {

    /**
     * bytes holds two filler bytes and then size/8 key bytes, since setKey reads from offset 2.
     * For size 128 that is 18 bytes, and the key starts with 2*31+7 = 69.
     */
    static BcCipherKey key(int kind, int size) {
        BcCipherKey key = (BcCipherKey) CipherFactory.create((byte) kind, (short) size);
        byte[] bytes = new byte[size / 8 + 2];
        for (int i = 0; i < bytes.length; i++) {
            // Values past 127 wrap when cast to byte, which keeps the pattern fixed and nonzero at
            // index 2.
            bytes[i] = (byte) (i * 31 + 7);
        }
        key.setKey(bytes, (short) 2);
        return key;
    }

    static byte[] plain() {
        byte[] data = new byte[32];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        return data;
    }

    private static byte[] run(KeyInfo key, byte mode, byte[] iv, byte[] in) {
        BcCipherEngine engine = new BcCipherEngine();
        if (iv == null) {
            engine.init(key, mode);
        } else {
            // The IV starts at offset 1 of the given array.
            engine.initWithIv(key, mode, iv, (short) 1);
        }
        byte[] out = new byte[in.length];
        // The first 8 bytes go through update, and the rest go through doFinal at the count
        // already written, so both paths are used.
        short n = engine.update(in, (short) 0, (short) 8, out, (short) 0);
        n += engine.doFinal(in, (short) 8, (short) (in.length - 8), out, n);
        assertEquals(in.length, n);
        return out;
    }

    @Test
    public void desAndAesKeysRoundTripWithoutIv() {
        for (BcCipherKey key : new BcCipherKey[] {key(1, 64), key(3, 128), key(2, 192), key(13, 128), key(15, 256)}) {
            // Mode 2 must change the data, and mode 1 with the same key must restore it.
            byte[] cipher = run(key, (byte) 2, null, plain());
            assertFalse(Arrays.equals(plain(), cipher));
            assertArrayEquals(plain(), run(key, (byte) 1, null, cipher));
        }
    }

    @Test
    public void aesRoundTripsWithIvAndTheIvChangesTheResult() {
        BcCipherKey key = key(14, 128);
        byte[] iv = new byte[17];
        Arrays.fill(iv, (byte) 0x5c);
        byte[] cipher = run(key, (byte) 2, iv, plain());
        // The same key and data without an IV give a different result, so the IV takes effect.
        assertFalse(Arrays.equals(run(key, (byte) 2, null, plain()), cipher));
        assertArrayEquals(plain(), run(key, (byte) 1, iv, cipher));
    }

    @Test
    public void keyBytesReadBackFromTheKey() {
        byte[] out = new byte[20];
        // getKey writes the 16 key bytes at offset 4 and returns their count, so out[4] equals
        // bytes[2] of the filled array.
        assertEquals(16, key(15, 128).getKey(out, (short) 4));
        assertEquals((byte) (2 * 31 + 7), out[4]);
    }

    @Test
    public void errorPaths() {
        // The reason codes are checked in order of misuse. doFinal fails before any init. A null
        // key and a key never given bytes are refused alike. A public key from a generated pair is
        // refused, and after a valid init a length of 15 fails, while 16 and 32 bytes pass
        // elsewhere.
        BcCipherEngine engine = new BcCipherEngine();
        assertReason(4, () -> engine.doFinal(plain(), (short) 0, (short) 16, new byte[16], (short) 0));
        assertReason(2, () -> engine.init(null, (byte) 2));
        assertReason(2, () -> engine.init(CipherFactory.create((byte) 13, (short) 128), (byte) 2));
        PublicKey pub = (PublicKey) CipherFactory.create((byte) 4, (short) 512);
        new KeyPair(pub, (PrivateKey) CipherFactory.create((byte) 5, (short) 512)).generate();
        assertReason(1, () -> engine.init(pub, (byte) 2));
        engine.init(key(13, 128), (byte) 2);
        assertReason(5, () -> engine.doFinal(plain(), (short) 0, (short) 15, new byte[32], (short) 0));
    }
}
