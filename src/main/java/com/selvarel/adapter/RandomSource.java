/*
 * Fills caller buffers from this instance's SecureRandom, drawing iLen bytes into a temporary
 * array and copying them into bBuf starting at iOff.
 */
package com.selvarel.adapter;

import java.security.SecureRandom;

import app.crypto.CardException;
import app.crypto.RandomGenerator;

public final class RandomSource extends RandomGenerator {

	private SecureRandom random = new SecureRandom();

	@Override
	public void generate(byte[] bBuf, short iOff, short iLen) throws CardException {
		byte[] b = new byte[iLen];
		random.nextBytes(b);
		for(int i = 0;i<iLen;i++){
			bBuf[iOff++] = b[i];
		}
	}
}
