/*
 * Checks MACs built by Signature.forType over keys from BcCipherEngineTest. Each MAC must verify,
 * and must fail once a message byte or a MAC byte changes. Other tests check that update feeds
 * into the next sign, the reason codes returned for misuse, and that RandomSource writes only its
 * range.
 */
package com.selvarel.adapter;

import static app.crypto.CipherFactoryTest.assertReason;
import static com.selvarel.adapter.BcCipherEngineTest.key;
import static com.selvarel.adapter.BcCipherEngineTest.plain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.crypto.CipherFactory;
import app.crypto.Signature;
import java.util.Arrays;
import org.junit.Test;

public class BcMacEngineTest {

    /**
     * length is the MAC size the mode yields, from 4 to 16 bytes in the calls below. The MAC is
     * written at offset 2 of a 20-byte buffer, which leaves room for up to 18 bytes.
     */
    private static void assertMacVerifies(int mode, BcCipherKey key, int length) {
        Signature mac = Signature.forType((byte) mode);
        mac.initialize(key, (byte) 1);
        byte[] msg = plain();
        byte[] sig = new byte[20];
        assertEquals(length, mac.sign(msg, (short) 3, sig, (short) 2));
        assertTrue(mac.verify(msg, (short) 3, (short) 16, sig, (short) 2, (short) length));
        // msg[10] lies in the verified range 3 to 18, so flipping it must break verification; it
        // is flipped back before the next check.
        msg[10] ^= 1;
        assertFalse(mac.verify(msg, (short) 3, (short) 16, sig, (short) 2, (short) length));
        msg[10] ^= 1;
        // The last MAC byte sits at 2 + length - 1, which is index 9 for an 8-byte MAC.
        sig[2 + length - 1] ^= 1;
        assertFalse(mac.verify(msg, (short) 3, (short) 16, sig, (short) 2, (short) length));
    }

    @Test
    public void signsAndVerifiesAndAChangedByteFails() {
        assertMacVerifies(2, key(3, 128), 8);
        assertMacVerifies(5, key(1, 64), 4);
        assertMacVerifies(8, key(2, 192), 8);
        assertMacVerifies(18, key(13, 128), 16);
    }

    @Test
    public void updateFeedsTheMac() {
        Signature mac = Signature.forType((byte) 4);
        mac.initialize(key(3, 128), (byte) 1);
        byte[] plainMac = new byte[8];
        mac.sign(plain(), (short) 0, plainMac, (short) 0);
        byte[] fedMac = new byte[8];
        // The five bytes fed by update become part of the next MAC, so it differs from the MAC
        // that the same sign call gives alone.
        mac.update(plain(), (short) 16, (short) 5);
        mac.sign(plain(), (short) 0, fedMac, (short) 0);
        assertNotEquals(Arrays.toString(plainMac), Arrays.toString(fedMac));
    }

    @Test
    public void errorPaths() {
        // The codes follow the misuse. An unknown mode fails at construction, and sign fails
        // before initialize. initialize refuses a key without bytes, and after a valid initialize,
        // verify refuses a length of 12.
        assertReason(3, () -> new BcMacEngine((byte) 9));
        Signature mac = Signature.forType((byte) 1);
        assertReason(4, () -> mac.sign(plain(), (short) 0, new byte[8], (short) 0));
        assertReason(2, () -> mac.initialize(CipherFactory.create((byte) 1, (short) 64), (byte) 1));
        mac.initialize(key(1, 64), (byte) 1);
        assertReason(5, () -> mac.verify(plain(), (short) 0, (short) 12, new byte[4], (short) 0, (short) 4));
    }

    @Test
    public void randomSourceFillsOnlyTheRange() {
        byte[] a = new byte[24];
        byte[] b = new byte[24];
        // Two fresh sources fill bytes 4 to 19 of their arrays, and their outputs must differ. The
        // checked indexes 0, 3, 20 and 23 sit just outside that range on both sides.
        new RandomSource().generate(a, (short) 4, (short) 16);
        new RandomSource().generate(b, (short) 4, (short) 16);
        assertFalse(Arrays.equals(a, b));
        for (int i : new int[] {0, 3, 20, 23}) {
            assertEquals(0, a[i]);
        }
    }
}
