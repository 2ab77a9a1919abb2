package app.crypto;

import com.selvarel.bridge.adapter.BcDsaPrivateKey;
import com.selvarel.adapter.BcCipherKey;
import com.selvarel.bridge.adapter.BcDsaPublicKey;
import com.selvarel.bridge.adapter.BcEcPublicKey;
import com.selvarel.bridge.adapter.BcEcPrivateKey;
import com.selvarel.bridge.adapter.BcRsaKey;
import com.selvarel.bridge.adapter.BcRsaCrtPrivateKey;
import com.selvarel.bridge.adapter.KeyInfoImpl;

public final class CipherFactory {

    /**
     * Maps a kind code to a key implementation. Listed sizes are enforced per kind, and any other
     * size throws reason 1. Kinds 4 to 8 pass size through unchecked, and unknown kinds throw
     * reason 3.
     */
    public static KeyInfo create(byte kind, short size) throws CardException {
        KeyInfoImpl key;
        switch (kind) {
            case 1:
            case 2:
            case 3:
                if (size != 64 && size != 128 && size != 192) {
                    throw new CardException((short) 1);
                }
                key = new BcCipherKey(kind, size);
                break;
            case 4:
                key = new BcRsaKey(false, size);
                break;
            case 5:
                key = new BcRsaKey(true, size);
                break;
            case 6:
                key = new BcRsaCrtPrivateKey(size);
                break;
            case 7:
                key = new BcDsaPublicKey(size);
                break;
            case 8:
                key = new BcDsaPrivateKey(size);
                break;
            case 9:
                // Kinds 9 and 10 share one size list, and so do 11 and 12. The odd kind of each
                // pair gets BcEcPublicKey and the even one BcEcPrivateKey.
                if (size != 113 && size != 131 && size != 163 && size != 193) {
                    throw new CardException((short) 1);
                }
                key = new BcEcPublicKey(kind, size);
                break;
            case 10:
                if (size != 113 && size != 131 && size != 163 && size != 193) {
                    throw new CardException((short) 1);
                }
                key = new BcEcPrivateKey(kind, size);
                break;
            case 11:
                if (size != 112 && size != 128 && size != 160 && size != 192 && size != 256) {
                    throw new CardException((short) 1);
                }
                key = new BcEcPublicKey(kind, size);
                break;
            case 12:
                if (size != 112 && size != 128 && size != 160 && size != 192 && size != 256) {
                    throw new CardException((short) 1);
                }
                key = new BcEcPrivateKey(kind, size);
                break;
            case 13:
            case 14:
            case 15:
                // Kinds 13 to 15 accept only sizes 128 or 256.
                if (size != 128 && size != 128 && size != 256) {
                    throw new CardException((short) 1);
                }
                key = new BcCipherKey(kind, size);
                break;
            default:
                throw new CardException((short) 3);
        }
        return key;
    }
}
