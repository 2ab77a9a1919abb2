/*
 * Wraps Bouncy Castle signers and an HMAC behind the card Signature calls, chosen by an algorithm
 * code fixed at construction. initialize must come first: it builds a fresh signer or HMAC from
 * the key's parameters and records the mode, and until it succeeds update, sign and verify raise
 * code 4. update streams data into whichever engine exists, then sign or verify finishes it; sign
 * is refused with code 5 in verify mode and verify in sign mode.
 */
package com.selvarel.bridge.adapter;

import app.crypto.CardException;
import app.crypto.Signature;
import app.crypto.KeyInfo;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.Signer;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.signers.DSADigestSigner;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.ISO9796d2Signer;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.util.Arrays;

/**
 * Signatures over a digest: RSA with SHA-1 (9 ISO 9796-2, 10 PKCS#1), MD5 (11 PKCS#1) or
 * RIPEMD-160 (12 ISO 9796-2, 13 PKCS#1), ECDSA with SHA-1 (17), and HMAC-SHA1 (24) on a
 * symmetric key. Mode 1 signs and mode 2 verifies; like BcMacEngine, sign signs the 16
 * bytes at the given offset after what update fed in.
 */
public final class BcSignature extends Signature {

	private final byte algorithm;
	private Signer signer;
	private Mac mac;
	private boolean signing;
	private boolean initialized;

	public BcSignature(byte algorithm) {
		// Only codes 9 to 13, 17 and 24 pass; 14, for example, fails with code 3.
		if ((algorithm < 9 || algorithm > 13) && algorithm != 17 && algorithm != 24)
			throw new CardException((short) 3);
		this.algorithm = algorithm;
	}

	@Override
	public void initialize(KeyInfo keyInfo, byte mode) throws CardException {
		if (keyInfo == null || !keyInfo.isReady())
			throw new CardException((short) 2);
		// createKeyParameter lives on KeyInfoImpl, so any other KeyInfo implementation is rejected
		// with code 1.
		if (!(keyInfo instanceof KeyInfoImpl))
			throw new CardException((short) 1);
		CipherParameters key = ((KeyInfoImpl) keyInfo).createKeyParameter();
		// Any mode other than 1, including 2, sets up verification.
		signing = mode == 1;
		try {
			switch (algorithm) {
				case 9:
					signer = new ISO9796d2Signer(new RSAEngine(), new SHA1Digest(), true);
					break;
				case 10:
					signer = new RSADigestSigner(new SHA1Digest());
					break;
				case 11:
					signer = new RSADigestSigner(new MD5Digest());
					break;
				case 12:
					signer = new ISO9796d2Signer(new RSAEngine(), new RIPEMD160Digest(), true);
					break;
				case 13:
					signer = new RSADigestSigner(new RIPEMD160Digest());
					break;
				case 17:
					signer = new DSADigestSigner(new ECDSASigner(), new SHA1Digest());
					break;
				default:
					// Reached only for code 24 given the constructor check; the HMAC is keyed
					// directly and returns early, so signer stays unset and later calls route to
					// the mac.
					mac = new HMac(new SHA1Digest());
					mac.init(key);
					initialized = true;
					return;
			}
			signer.init(signing, key);
		} catch (RuntimeException e) {
			// a key of another algorithm, or a public key to sign with
			throw new CardException((short) 1);
		}
		initialized = true;
	}

	@Override
	public void update(byte[] data, short offset, short length) throws CardException {
		if (!initialized)
			throw new CardException((short) 4);
		if (mac != null)
			mac.update(data, offset, length);
		else
			signer.update(data, offset, length);
	}

	@Override
	public short sign(byte[] data, short offset, byte[] outBuffer, short outOffset) throws CardException {
		if (!initialized)
			throw new CardException((short) 4);
		if (!signing)
			throw new CardException((short) 5);
		update(data, offset, (short) 16);
		byte[] signature;
		if (mac != null) {
			signature = new byte[mac.getMacSize()];
			mac.doFinal(signature, 0);
		} else {
			try {
				signature = signer.generateSignature();
			} catch (Exception e) {
				throw new CardException((short) 5);
			}
		}
		// The caller's buffer must hold the whole signature from outOffset, for example 20 bytes
		// for HMAC-SHA1, which is also the returned length.
		System.arraycopy(signature, 0, outBuffer, outOffset, signature.length);
		return (short) signature.length;
	}

	@Override
	public boolean verify(byte[] msg, short msgOffset, short msgLen, byte[] sig, short sigOffset, short sigLen)
			throws CardException {
		if (!initialized)
			throw new CardException((short) 4);
		if (signing)
			throw new CardException((short) 5);
		update(msg, msgOffset, msgLen);
		byte[] expected = Arrays.copyOfRange(sig, sigOffset, sigOffset + sigLen);
		if (mac == null)
			return signer.verifySignature(expected);
		byte[] actual = new byte[mac.getMacSize()];
		mac.doFinal(actual, 0);
		// The recomputed HMAC is compared in constant time; a signature of a different length
		// simply fails.
		return Arrays.constantTimeAreEqual(actual, expected);
	}
}
