/*
 * Records an RSA key's kind, 5 when private and 4 when public, with its bit size, and derives
 * Bouncy Castle key-generation parameters from that size.
 */
package com.selvarel.bridge.adapter;

import java.math.BigInteger;
import java.security.SecureRandom;

import app.crypto.RsaPrivateKey;
import app.crypto.RsaKey;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;

/**
 * An RSA key, kind 4 (public) or 5 (private), of the given size in bits.
 */
public final class BcRsaKey extends KeyInfoImpl implements RsaKey, RsaPrivateKey {

	public BcRsaKey(boolean isPrivate, short size) {
		keyType = (byte) (isPrivate ? 5 : 4);
		keySize = size;
	}

	@Override
	public KeyGenerationParameters generateParameters(SecureRandom random) {
		// Public exponent 65537, a modulus of keySize bits, and prime certainty 80.
		return new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, keySize, 80);
	}
}
