/*
 * Computes and checks CBC-MACs with Bouncy Castle over BcCipherKey engines, behind the card-style
 * Signature API. The constructor's mode fixes the padding and the tag length in bits, initialize
 * builds a keyed CBCBlockCipherMac from them, and update, sign and verify then feed and finish it.
 * Each finish is followed by a reset, so the same key serves the next message without calling
 * initialize again.
 */
package com.selvarel.adapter;

import app.crypto.CardException;
import app.crypto.Signature;
import app.crypto.KeyInfo;
import app.util.ApiFacade;
import app.util.ArrayUtil;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.ZeroBytePadding;

public final class BcMacEngine extends Signature  {

	private BlockCipherPadding padding;
	private Mac mac;
	private boolean initialized;
	private byte mode;
	/**
	 * Tag length in bits handed to CBCBlockCipherMac, not the cipher's block size: 32 gives 4-byte
	 * tags, 64 gives 8 and 128 gives 16.
	 */
	private short blockSize;
	public BcMacEngine(final byte mode) {
		this.mode = mode;

		 // Odd modes up to 7 give 32-bit tags and even modes up to 8 give 64-bit tags; the pairs
		 // 1–2, 3–4, 5–6 and 7–8 use no padding, zero-byte, ISO 7816-4 and PKCS7 padding; mode 18
		 // gives an unpadded 128-bit tag.
		 switch(mode){
			case 1:
				padding = null;
				blockSize = 32;
				break;
			case 2:
				padding = null;
				blockSize = 64;
				break;
			case 3:
				padding = new ZeroBytePadding();
				blockSize = 32;
				break;
			case 4:
				padding = new ZeroBytePadding();
				blockSize = 64;
				break;
			case 5:
				padding = new ISO7816d4Padding();
				blockSize = 32;
				break;
			case 6:
				padding = new ISO7816d4Padding();
				blockSize = 64;
				break;
			case 7:
				padding = new PKCS7Padding();
				blockSize = 32;
				break;
			case 8:
				padding = new PKCS7Padding();
				blockSize = 64;
				break;
			case 18:
				padding = null;
				blockSize = 128;
				break;
			default:
				throw new CardException((short) 3);
		}
	}

	@Override
	public void initialize(KeyInfo keyInfo, byte oMode)
			throws CardException {
		// Same order as the cipher engine: a missing or unready key gives CardException 2, and a
		// key of the wrong class gives 1.
		if (keyInfo == null) {
			throw new CardException((short) 2);
		} else if (!keyInfo.isReady()) {
			throw new CardException((short) 2);
		} else if (!(keyInfo instanceof BcCipherKey)) {
			throw new CardException((short) 1);
		}
		BcCipherKey key = (BcCipherKey) keyInfo;
		// A new Mac is built on each initialize, so data fed through update before it is dropped.
		mac = new CBCBlockCipherMac(key.createCipher(),this.blockSize, padding);
		mac.init(key.createKeyParameter());
		initialized = true;
	}

	@Override
	public void update(byte[] bOut, short bOutOff,
			short bLength) throws CardException {
		if (!initialized)
			throw new CardException((short) 4);
		mac.update(bOut, bOutOff, bLength);
	}

	@Override
	public short sign(byte[] bIn, short bInOff,
			byte[] bOut, short bOutOff) throws CardException {
		if (!initialized)
			throw new CardException((short) 4);
		// sign feeds exactly 16 bytes from bIn at bInOff, on top of whatever update has already
		// fed.
		byte len = 16;

		if( (mode == 2 || mode == 1)  && (len % 8) != 0 ){
			throw new CardException((short) 5);
		}
		mac.update(bIn, bInOff,len);
		// Returns the tag length written into bOut, e.g. 8 for the 64-bit modes.
		short val = (short) mac.doFinal(bOut, bOutOff);
		mac.reset();
		return val;
	}

	// Computes the MAC of the input and compares it with the expected value.
	@Override
	public boolean verify(byte[] bIn, short bInOff,
			short bLength, byte[] bOut, short bOutOff, short bOutLen)
			throws CardException {

		if (!initialized)
			throw new CardException((short) 4);

		// The unpadded modes 1 and 2 reject data whose length is not a multiple of 8 bytes.
		if( (mode == 2 || mode == 1)  && (bLength % 8) != 0 ){
			throw new CardException((short) 5);
		}

		mac.update(bIn, bInOff, bLength);
		// Expected tag length in bytes: for mode 2 it is 64 / 8 = 8, so bOutLen must be 8 and all
		// 8 bytes must match for a true result.
		int len = blockSize/8;
		byte[] b = ApiFacade.newBytes((short)len,(byte) 1);
		mac.doFinal(b, (short) 0);
		mac.reset();
		return bOutLen == b.length && ArrayUtil.compare(b, (short) 0, bOut, bOutOff, (short)b.length) == 0 ?  true : false;
	}
}
