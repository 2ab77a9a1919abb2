/*
 * Holds raw key bytes in a KeyData and turns them into Bouncy Castle key parameters and block
 * engines. keyType picks the engine family, and keySize, in bits, sets how many bytes setKey reads
 * and which DES engine is built. The methods that read or set key material go through the engine
 * field.
 */
package com.selvarel.adapter;

import java.security.SecureRandom;

import app.crypto.BlockCipherKey;
import app.crypto.CardException;
import app.crypto.Signer;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import com.selvarel.bridge.adapter.KeyInfoImpl;

public final class BcCipherKey extends KeyInfoImpl implements Signer, BlockCipherKey {
	// key material
	private KeyData engine;
 
	/**
	 * Algorithm values outside the three listed pairs leave engine null, so later key calls on
	 * such an object throw NullPointerException.
	 */
	public BcCipherKey(byte algorithm, short ui) {
	keySize = ui;
	keyType = algorithm;
	switch (algorithm) {
		case 1:case 13:
			engine = new KeyData((byte) 1);
			break;
		case 2:case 14:
			engine = new KeyData((byte) 2);
			break;
		case 3:case 15:
			engine = new KeyData((byte) 0);
			break;
		default:
			break;
	}
	}
	@Override
	public void setKey(byte[] buffer, short offset) throws CardException, NullPointerException, ArrayIndexOutOfBoundsException  {
		// keySize is in bits, so a 128-bit key reads 16 bytes from buffer starting at offset.
		engine.setKey(buffer, offset, (short) (keySize / 8));		
	}

	@Override
	public byte getKey(byte[] buffer, short offset) {
		// The int result from KeyData is narrowed to a byte.
		return (byte) engine.getKey(buffer, offset);
	}
	

	@Override
	public CipherParameters createKeyParameter() throws CardException {
		if (!engine.initialized)
			throw new CardException((short) 2);
		return new KeyParameter(engine.keyBytes());		
	}

	public BlockCipher createCipher() throws CardException {
		if (!engine.initialized)
			throw new CardException((short) 2);
		BlockCipher cipher = null;
		// Types 1 to 3 choose DES for 64 bits and triple DES for 128 or 192 bits; any other size,
		// or an unknown type, returns null.
		switch (keyType) {
			case 1:
			case 2:
			case 3:
				if(keySize == 64) cipher = new DESEngine();
				if(keySize == 128 || keySize == 192) cipher = new DESedeEngine();
				break;
			case 13:case 14:case 15:
				cipher = new AESEngine();
				break;
			default:
				break;
		}

		return cipher;
	}

	@Override
	public boolean isReady() {
		return  (engine.initialized);
	}

	@Override
	public void init(CipherParameters parameters) {
		// Only a KeyParameter fits the cast; all of its bytes are stored, whatever keySize says.
		byte[] key = ((KeyParameter) parameters).getKey();
		engine.setKey(key, (short) 0, (short) key.length);
	}

	@Override
	public KeyGenerationParameters generateParameters(SecureRandom random) {
		return null;
	}
}
