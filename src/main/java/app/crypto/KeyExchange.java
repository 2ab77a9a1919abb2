package app.crypto;

import com.selvarel.bridge.adapter.KeyExchangeImpl;

/**
 * Holds one KeyExchangeImpl built from the key pair; close forwards to it.
 */
public final class KeyExchange {
    private KeyExchangeImpl engine;
    
    public KeyExchange(PublicKey publicKey, PrivateKey privateKey) throws CardException {
        engine = new KeyExchangeImpl(publicKey, privateKey);
    }

    public final void close() throws CardException {
        engine.close();
    }
}
