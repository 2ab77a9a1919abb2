package com.selvarel.bridge.adapter;

import app.crypto.DsaPrivateKey;

/**
 * The private key of a DSA pair, kind 8, of the given size in bits.
 */
public final class BcDsaPrivateKey extends KeyInfoImpl implements DsaPrivateKey {

	public BcDsaPrivateKey(short size) {
		keyType = 8;
		keySize = size;
	}
}
