package com.selvarel.bridge.adapter;

import app.crypto.RsaCrtPrivateKey;

/**
 * An RSA private key in CRT form, kind 6, of the given size in bits.
 */
public final class BcRsaCrtPrivateKey extends KeyInfoImpl implements RsaCrtPrivateKey {

	public BcRsaCrtPrivateKey(short size) {
		keyType = 6;
		keySize = size;
	}
}
