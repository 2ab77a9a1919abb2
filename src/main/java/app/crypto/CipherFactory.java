package app.crypto;

import com.selvarel.bridge.adapter.BcAesKey;
import com.selvarel.adapter.BcCipherKey;
import com.selvarel.bridge.adapter.BcDesKey;
import com.selvarel.bridge.adapter.BcHashCipher;
import com.selvarel.bridge.adapter.BcMacCipher;
import com.selvarel.bridge.adapter.BcPublicKey;
import com.selvarel.bridge.adapter.BcSecretKey;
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
                key = new BcPublicKey(false, size);
                break;
            case 5:
                key = new BcPublicKey(true, size);
                break;
            case 6:
                key = new BcSecretKey(size);
                break;
            case 7:
                key = new BcDesKey(size);
                break;
            case 8:
                key = new BcAesKey(size);
                break;
            case 9:
                // Kinds 9 and 10 share one size list, and so do 11 and 12. The odd kind of each
                // pair gets BcHashCipher and the even one BcMacCipher.
                if (size != 113 && size != 131 && size != 163 && size != 193) {
                    throw new CardException((short) 1);
                }
                key = new BcHashCipher(kind, size);
                break;
            case 10:
                if (size != 113 && size != 131 && size != 163 && size != 193) {
                    throw new CardException((short) 1);
                }
                key = new BcMacCipher(kind, size);
                break;
            case 11:
                if (size != 112 && size != 128 && size != 160 && size != 192 && size != 256) {
                    throw new CardException((short) 1);
                }
                key = new BcHashCipher(kind, size);
                break;
            case 12:
                if (size != 112 && size != 128 && size != 160 && size != 192 && size != 256) {
                    throw new CardException((short) 1);
                }
                key = new BcMacCipher(kind, size);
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
