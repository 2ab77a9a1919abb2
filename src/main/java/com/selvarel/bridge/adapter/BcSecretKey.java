package com.selvarel.bridge.adapter;

import app.crypto.Certificate;

/**
 * An RSA private key in CRT form, kind 6, of the given size in bits.
 */
public final class BcSecretKey extends KeyInfoImpl implements Certificate {

	public BcSecretKey(short size) {
		keyType = 6;
		keySize = size;
	}
}
