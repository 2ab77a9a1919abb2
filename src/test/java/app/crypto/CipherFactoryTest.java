/*
 * Tests the key factory, key pairs and signatures of the card crypto layer. CipherFactory.create
 * is checked for the adapter class each kind and size yields and for its reason codes. KeyPair is
 * checked for generating RSA, EC and DSA pairs and for refusing mismatched ones. Signature is
 * checked for its error paths. The helper assertSignsAndVerifies signs a fixed message, verifies
 * it, and then expects verification to fail after one bit changes, so each generation test also
 * proves that the two keys work together.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selvarel.adapter.BcCipherKey;
import com.selvarel.bridge.adapter.BcEcPublicKey;
import com.selvarel.bridge.adapter.BcEcPrivateKey;
import com.selvarel.bridge.adapter.BcRsaKey;
import com.selvarel.bridge.adapter.BcRsaCrtPrivateKey;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class CipherFactoryTest {

    /**
     * Asserts that the call throws CardException and compares the reason code carried by it. This
     * lets the tests tell size errors (1) from unknown kinds (3) and from the other failures.
     */
    public static void assertReason(int reason, ThrowingRunnable call) {
        assertEquals(reason, assertThrows(CardException.class, call).getReason());
    }

    @Test
    public void createsKeyByKindAndSize() {
        KeyInfo des = CipherFactory.create((byte) 3, (short) 128);
        assertTrue(des instanceof BcCipherKey);
        assertEquals(3, des.getKind());
        assertEquals(128, des.getSize());
        // A newly created key holds no parameters until generate or a setter fills it.
        assertFalse(des.isReady());
        assertTrue(CipherFactory.create((byte) 15, (short) 256) instanceof BcCipherKey);
        // Kind 4 accepts a size of 1000, so sizes for it need not be a power of two.
        assertTrue(CipherFactory.create((byte) 4, (short) 1000) instanceof BcRsaKey);
        assertEquals(5, CipherFactory.create((byte) 5, (short) 512).getKind());
        assertTrue(CipherFactory.create((byte) 6, (short) 512) instanceof BcRsaCrtPrivateKey);
        assertTrue(CipherFactory.create((byte) 9, (short) 163) instanceof BcEcPublicKey);
        assertTrue(CipherFactory.create((byte) 12, (short) 256) instanceof BcEcPrivateKey);
    }

    @Test
    public void sizeOutsideTheKindsListIsReasonOneAndUnknownKindReasonThree() {
        // Known kinds with a size outside their list throw reason 1. Kinds 16 and 0 are unknown
        // and throw reason 3.
        assertReason(1, () -> CipherFactory.create((byte) 1, (short) 100));
        assertReason(1, () -> CipherFactory.create((byte) 13, (short) 192));
        assertReason(1, () -> CipherFactory.create((byte) 10, (short) 112));
        assertReason(1, () -> CipherFactory.create((byte) 11, (short) 113));
        assertReason(3, () -> CipherFactory.create((byte) 16, (short) 128));
        assertReason(3, () -> CipherFactory.create((byte) 0, (short) 64));
    }

    @Test
    public void keyPairGeneratesAnRsaPairThatSignsAndVerifiesADigest() {
        PublicKey pub = (PublicKey) CipherFactory.create((byte) 4, (short) 512);
        PrivateKey priv = (PrivateKey) CipherFactory.create((byte) 6, (short) 512);
        new KeyPair(pub, priv).generate();
        assertTrue(pub.isReady() && priv.isReady());
        // Each of signature types 9 to 13 must yield 64 bytes, the modulus length of a 512-bit RSA
        // key.
        for (byte algo : new byte[] {9, 10, 11, 12, 13}) {
            assertSignsAndVerifies(algo, priv, pub, 64);
        }
    }

    @Test
    public void keyPairGeneratesEcAndDsaPairs() {
        PublicKey pub = (PublicKey) CipherFactory.create((byte) 11, (short) 160);
        PrivateKey priv = (PrivateKey) CipherFactory.create((byte) 12, (short) 160);
        new KeyPair(pub, priv).generate();
        // Length -1 skips the length check for this signature type.
        assertSignsAndVerifies((byte) 17, priv, pub, -1);
        // The 113-bit pair is only generated and checked for readiness, not used to sign.
        PublicKey binary = (PublicKey) CipherFactory.create((byte) 9, (short) 113);
        PrivateKey binaryPriv = (PrivateKey) CipherFactory.create((byte) 10, (short) 113);
        new KeyPair(binary, binaryPriv).generate();
        assertTrue(binaryPriv.isReady());
        PublicKey dsa = (PublicKey) CipherFactory.create((byte) 7, (short) 512);
        PrivateKey dsaPriv = (PrivateKey) CipherFactory.create((byte) 8, (short) 512);
        new KeyPair(dsa, dsaPriv).generate();
        assertTrue(dsa.isReady() && dsaPriv.isReady());
    }

    @Test
    public void keyPairRefusesKeysOfAnotherFamilyOrSize() {
        PublicKey rsa = (PublicKey) CipherFactory.create((byte) 4, (short) 512);
        // Three refusals, all with reason 1: a DSA private kind with an RSA public key, sizes 512
        // against 1024, and kind 5 used as the public half.
        assertReason(1, () -> new KeyPair(rsa, (PrivateKey) CipherFactory.create((byte) 8, (short) 512)));
        assertReason(1, () -> new KeyPair(rsa, (PrivateKey) CipherFactory.create((byte) 6, (short) 1024)));
        assertReason(1, () -> new KeyPair((PublicKey) CipherFactory.create((byte) 5, (short) 512),
                (PrivateKey) CipherFactory.create((byte) 6, (short) 512)));
    }

    @Test
    public void hmacOnASymmetricKey() {
        // Kind 15 is a symmetric key, so the same object both signs and verifies under type 24,
        // which yields 20 bytes.
        BlockCipherKey key = (BlockCipherKey) CipherFactory.create((byte) 15, (short) 128);
        key.setKey(new byte[16], (short) 0);
        assertSignsAndVerifies((byte) 24, key, key, 20);
    }

    @Test
    public void digestSignatureErrorPaths() {
        // Signature type 14 is unknown and throws reason 3.
        assertReason(3, () -> Signature.forType((byte) 14));
        Signature rsa = Signature.forType((byte) 10);
        // Signing before initialize throws reason 4.
        assertReason(4, () -> rsa.sign(new byte[16], (short) 0, new byte[64], (short) 0));
        PublicKey pub = (PublicKey) CipherFactory.create((byte) 4, (short) 512);
        // A key that was never generated throws reason 2, the same reason that createKeyParameter
        // gives for a key with no parameters.
        assertReason(2, () -> rsa.initialize(pub, (byte) 1));
        new KeyPair(pub, (PrivateKey) CipherFactory.create((byte) 5, (short) 512)).generate();
        // Once the key is generated, mode 1 (sign) with a public key throws reason 1, while mode 2
        // (verify) is accepted.
        assertReason(1, () -> rsa.initialize(pub, (byte) 1));
        rsa.initialize(pub, (byte) 2);
        // A signature set up for verifying refuses to sign, with reason 5.
        assertReason(5, () -> rsa.sign(new byte[16], (short) 0, new byte[64], (short) 0));
    }

    /**
     * Signs from msg offset 2 into sig at offset 1 and checks the returned length when one is
     * given. A fresh Signature then verifies 16 bytes from offset 2. Flipping bit 0 of msg[9],
     * which lies inside bytes 2 to 17, must make that verification fail.
     */
    private static void assertSignsAndVerifies(byte algo, KeyInfo signKey, KeyInfo verifyKey, int length) {
        byte[] msg = new byte[20];
        for (int i = 0; i < msg.length; i++) {
            msg[i] = (byte) (i * 13);
        }
        Signature signer = Signature.forType(algo);
        signer.initialize(signKey, (byte) 1);
        byte[] sig = new byte[80];
        short n = signer.sign(msg, (short) 2, sig, (short) 1);
        if (length > 0) {
            assertEquals(length, n);
        }
        Signature verifier = Signature.forType(algo);
        verifier.initialize(verifyKey, (byte) 2);
        assertTrue(verifier.verify(msg, (short) 2, (short) 16, sig, (short) 1, n));
        msg[9] ^= 1;
        assertFalse(verifier.verify(msg, (short) 2, (short) 16, sig, (short) 1, n));
    }
}
