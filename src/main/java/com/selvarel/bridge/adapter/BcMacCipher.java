package com.selvarel.bridge.adapter;

import app.crypto.ExtendedKey;

/**
 * The private key of an elliptic-curve pair: kind 10 over a binary field, kind 12 over a prime
 * field, of the given size in bits.
 */
public final class BcMacCipher extends KeyInfoImpl implements ExtendedKey {

	public BcMacCipher(byte kind, short size) {
		keyType = kind;
		keySize = size;
	}
}
