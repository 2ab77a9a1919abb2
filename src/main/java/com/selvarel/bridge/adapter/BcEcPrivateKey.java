package com.selvarel.bridge.adapter;

import app.crypto.PrivateKey;

/**
 * The private key of an elliptic-curve pair: kind 10 over a binary field, kind 12 over a prime
 * field, of the given size in bits.
 */
public final class BcEcPrivateKey extends KeyInfoImpl implements PrivateKey {

	public BcEcPrivateKey(byte kind, short size) {
		keyType = kind;
		keySize = size;
	}
}
