package app.crypto;

import com.selvarel.bridge.adapter.KeyPairImpl;

/**
 * Holds one KeyPairImpl built from the key pair; generate forwards to it.
 */
public final class KeyPair {
    private KeyPairImpl engine;
    
    public KeyPair(PublicKey publicKey, PrivateKey privateKey) throws CardException {
        engine = new KeyPairImpl(publicKey, privateKey);
    }

    public final void generate() throws CardException {
        engine.generate();
    }
}
