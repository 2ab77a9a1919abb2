package com.selvarel.bridge.adapter;

import java.security.SecureRandom;

import app.crypto.PublicKey;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;

/**
 * The public key of an elliptic-curve pair: kind 9 over a binary field (sect113r1 to sect193r1),
 * kind 11 over a prime field (secp112r1 to secp256r1), on the SEC curve of the given size.
 */
public final class BcEcPublicKey extends KeyInfoImpl implements PublicKey {

	public BcEcPublicKey(byte kind, short size) {
		keyType = kind;
		keySize = size;
	}

	@Override
	public KeyGenerationParameters generateParameters(SecureRandom random) {
		X9ECParameters curve = SECNamedCurves.getByName((keyType == 9 ? "sect" : "secp") + keySize + "r1");
		return new ECKeyGenerationParameters(
				new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH()), random);
	}
}
