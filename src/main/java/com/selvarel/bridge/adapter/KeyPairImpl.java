/*
 * Pairs a public and a private key object made by CipherFactory and fills both from one freshly
 * generated BouncyCastle key pair. The constructor checks kinds and sizes once and keeps the two
 * keys. generate asks the public key for generation parameters, picks the generator from their
 * class, and hands the public and private halves to the two keys' init, after which both report
 * ready.
 */
package com.selvarel.bridge.adapter;

import java.security.SecureRandom;

import app.crypto.CardException;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.AsymmetricCipherKeyPairGenerator;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.generators.DSAKeyPairGenerator;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;

/**
 * A key pair of CipherFactory keys: RSA (kind 4 with 5 or 6), DSA (7 with 8) or EC (9 with 10,
 * 11 with 12), both of one size; any other pairing throws reason 1. generate makes a new pair
 * into the two keys.
 */
public final class KeyPairImpl {
	private final KeyInfoImpl publicKey;
	private final KeyInfoImpl privateKey;

	public KeyPairImpl(PublicKey publicKey, PrivateKey privateKey) throws CardException {
		if (!(publicKey instanceof KeyInfoImpl) || !(privateKey instanceof KeyInfoImpl))
			throw new CardException((short) 1);
		byte pub = publicKey.getKind();
		byte priv = privateKey.getKind();
		// The private kind must be the public kind plus one, except that public 4 also accepts
		// private 6. Public 5 is refused outright, because 5 with 6 would otherwise pass the
		// plus-one test. Example: 7 with 8 passes, and 4 with 8 throws.
		if (publicKey.getSize() != privateKey.getSize() || pub == 5
				|| (priv != pub + 1 && !(pub == 4 && priv == 6)))
			throw new CardException((short) 1);
		this.publicKey = (KeyInfoImpl) publicKey;
		this.privateKey = (KeyInfoImpl) privateKey;
	}

	public void generate() throws CardException {
		// Only the public key's parameters are used, so that key decides the algorithm and size
		// for both halves.
		KeyGenerationParameters parameters = publicKey.generateParameters(new SecureRandom());
		AsymmetricCipherKeyPairGenerator generator;
		// Any parameters that are neither EC nor DSA go to the RSA generator, null included.
		if (parameters instanceof ECKeyGenerationParameters)
			generator = new ECKeyPairGenerator();
		else if (parameters instanceof DSAKeyGenerationParameters)
			generator = new DSAKeyPairGenerator();
		else
			generator = new RSAKeyPairGenerator();
		generator.init(parameters);
		AsymmetricCipherKeyPair pair = generator.generateKeyPair();
		// Each half goes to its own key, so both keys come from the same generation.
		publicKey.init(pair.getPublic());
		privateKey.init(pair.getPrivate());
	}
}
