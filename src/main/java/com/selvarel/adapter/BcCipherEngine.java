/*
 * Wraps a Bouncy Castle block cipher behind the card-style CipherBase API, using keys of type
 * BcCipherKey. init or initWithIv first checks the key and has configure build a fresh cipher for
 * the mode field, then starts it for encryption when oMode is 2 and for decryption for any other
 * value. update streams bytes through that cipher and doFinal flushes it, and both refuse to run
 * until an init call has set ready. The constructor sets mode to 13, which configure turns into a
 * CBC chain without padding.
 */
package com.selvarel.adapter;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;
import org.bouncycastle.crypto.params.ParametersWithIV;

import app.crypto.CardException;
import app.crypto.KeyInfo;
import app.util.ApiFacade;
import app.util.ArrayUtil;
import ext.crypto.CipherBase;

public final class BcCipherEngine extends CipherBase  {

	/**
	 * Rebuilt by configure on every init call, so buffered bytes from an earlier message never
	 * carry over.
	 */
	private BufferedBlockCipher cipher;
	private byte mode;
	private boolean ready;

	public BcCipherEngine() {
		this.mode = 13;
	}

	@Override
	public void init(KeyInfo keyInfo, byte oMode) throws CardException {
		configure(keyInfo);
		boolean forEncryption = (oMode == 2) ? true : false;
		cipher.init(forEncryption, ((BcCipherKey) keyInfo)
				.createKeyParameter());
		ready = true;
	}

	// called when needed to specify an iv
	@Override
	public void initWithIv(KeyInfo keyInfo, byte oMode, byte[] iv, short off)
			throws CardException {
		// Modes 1 through 8 refuse an explicit IV with CardException 1 before any cipher is built.
		switch (mode) {
			case 1:case 2:
			case 3:
			case 4:

				throw new CardException((short) 1);
			case 5:case 6:case 7:case 8:
				throw new CardException((short) 1);
			default:
				break;
		}
		configure(keyInfo);
		byte ivB[] = ApiFacade.newBytes((short) 16, (byte) 1);
		// Exactly 16 bytes are read from iv starting at off, so the caller's array must hold at
		// least off + 16 bytes.
		ArrayUtil.copy(iv, off, ivB, (short) 0, (short) 16);
		boolean forEncryption = (oMode == 2) ? true : false;
		cipher.init(forEncryption, new ParametersWithIV(((BcCipherKey) keyInfo)
				.createKeyParameter(), ivB));
		ready = true;
	}

	@Override
	public short doFinal(byte[] in, short inOff, short inLen, byte[] out,
						 short outOff) throws CardException {
		if (!ready)
			throw new CardException((short) 4);
		// processBytes writes only whole blocks; any remainder stays buffered, and doFinal writes
		// right after the processed output.
		final short processed = (short) cipher.processBytes(in, inOff, inLen,
				out, outOff);
		int finished;
		// Bouncy Castle signals unaligned input without padding, or bad padding on decrypt, by
		// throwing, and every exception here becomes CardException 5. Example: 20 bytes under
		// unpadded CBC with a 16-byte block give 16 from processBytes, then doFinal fails on the 4
		// left over.
		try {
			finished = cipher.doFinal(out, outOff + processed);
		} catch (Exception e) {
			throw new CardException((short) 5);
		}
		// Total bytes written, e.g. 32 processed plus 0 finished returns 32; the short cast wraps
		// totals above 32767.
		return (short) (finished + processed);
	}

	@Override
	public short update(byte[] in, short inOff, short inLen, byte[] out,
						short outOff) throws CardException {
		if (!ready)
			throw new CardException((short) 4);
		// Returns only the bytes of complete blocks written by this call; a partial block is held
		// inside the cipher for a later update or doFinal.
		return (short) cipher.processBytes(in, inOff, inLen, out, outOff);
	}

	/**
	 * The checks run in order: a null or unready key gives CardException 2, and a key of another
	 * class gives 1, before any cipher is built.
	 */
	private void configure(KeyInfo keyInfo) {
		if (keyInfo == null) {
			throw new CardException((short) 2);
		} else if (!keyInfo.isReady()) {
			throw new CardException((short) 2);
		} else if (!(keyInfo instanceof BcCipherKey)) {
			throw new CardException((short) 1);
		}

		BcCipherKey myKey = (BcCipherKey) keyInfo;
		// Cases 1 to 4 chain in CBC and 5 to 8 use the bare block cipher; within each group of
		// four they add no padding, zero-byte, ISO 7816-4 or PKCS7 padding in that order. An
		// unknown mode gives CardException 3.
		switch (mode) {

			case 13:
				cipher = new BufferedBlockCipher(new CBCBlockCipher(
						myKey.createCipher()));
				break;
			case 14:
				cipher = new BufferedBlockCipher(myKey.createCipher());
				throw new CardException((short) 3);
			case 1:
				cipher = new BufferedBlockCipher(new CBCBlockCipher(
						myKey.createCipher()));
				break;
			case 2:
				cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
						myKey.createCipher()),
						new ZeroBytePadding());
				break;
			case 3:
				cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
						myKey.createCipher()),
						new ISO7816d4Padding());
				break;
			case 4:
				cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
						myKey.createCipher()),
						new PKCS7Padding());
				break;
			case 5:
				cipher = new BufferedBlockCipher(myKey.createCipher());
				break;
			case 6:
				cipher = new PaddedBufferedBlockCipher(myKey.createCipher(),
						new ZeroBytePadding());
				break;
			case 7:
				cipher = new PaddedBufferedBlockCipher(myKey.createCipher(),
						new ISO7816d4Padding());
				break;
			case 8:
				cipher = new PaddedBufferedBlockCipher(myKey.createCipher(),
						new PKCS7Padding());
				break;
			default:
				throw new CardException((short) 3);
		}
	}
}
