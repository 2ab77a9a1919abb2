package com.selvarel.bridge.adapter;

import java.security.SecureRandom;

import app.crypto.CardException;
import app.crypto.KeyInfo;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * Base of the keys that CipherFactory creates: the kind and size they were made with, and the
 * BouncyCastle parameters that KeyPair generates for them (init).
 */
public abstract class KeyInfoImpl implements KeyInfo {
	protected short keySize;
	protected byte keyType;
	private CipherParameters parameters;

	@Override
	public short getSize() {
		return keySize;
	}

	@Override
	public byte getKind() {
		return keyType;
	}

	@Override
	public boolean isReady() {
		return parameters != null;
	}

	public CipherParameters createKeyParameter() throws CardException {
		if (parameters == null)
			throw new CardException((short) 2);
		return parameters;
	}

	public void init(CipherParameters parameters) {
		this.parameters = parameters;
	}

	// The parameters that generate a key pair of this kind and size; null for the other keys.
	public KeyGenerationParameters generateParameters(SecureRandom random) {
		return null;
	}
}
