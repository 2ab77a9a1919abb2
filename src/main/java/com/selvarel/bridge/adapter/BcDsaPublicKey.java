package com.selvarel.bridge.adapter;

import java.security.SecureRandom;

import app.crypto.DsaPublicKey;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAParametersGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;

/**
 * The public key of a DSA pair, kind 7, with a prime of the given size in bits (at most 1024).
 */
public final class BcDsaPublicKey extends KeyInfoImpl implements DsaPublicKey {

	public BcDsaPublicKey(short size) {
		keyType = 7;
		keySize = size;
	}

	@Override
	public KeyGenerationParameters generateParameters(SecureRandom random) {
		DSAParametersGenerator generator = new DSAParametersGenerator();
		generator.init(keySize, 80, random);
		return new DSAKeyGenerationParameters(random, generator.generateParameters());
	}
}
