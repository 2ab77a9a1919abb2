package com.selvarel.bridge.adapter;

import app.crypto.Credential;

/**
 * The private key of a DSA pair, kind 8, of the given size in bits.
 */
public final class BcAesKey extends KeyInfoImpl implements Credential {

	public BcAesKey(short size) {
		keyType = 8;
		keySize = size;
	}
}
