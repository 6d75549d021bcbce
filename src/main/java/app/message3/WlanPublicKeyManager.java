/*
 * Holds a process-wide ECDH key exchanger and the encoded public key it last produced.
 * generatePublicKey must run before getKeyByteString or getPublicKeyBytes return anything but
 * null. reset drops the key, the exchanger and the singleton.
 */
package app.message3;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.relay.EcdhKeyExchanger;

public class WlanPublicKeyManager {
    public static volatile WlanPublicKeyManager instance;
    public byte[] publicKeyBytes = null;
    public EcdhKeyExchanger keyManager = new EcdhKeyExchanger();

    public static WlanPublicKeyManager getInstance() {
        if (instance == null) {
            synchronized (WlanPublicKeyManager.class) {
                if (instance == null) {
                    instance = new WlanPublicKeyManager();
                }
            }
        }
        return instance;
    }

    public void reset() {
        keyManager = null;
        publicKeyBytes = null;
        // Only the static field is cleared. The next getInstance builds a new object, while
        // callers still holding this one see null fields until they call generatePublicKey.
        instance = null;
    }

    public void generatePublicKey() {
        // Recreated here so generating after reset still works on this object.
        if (keyManager == null) {
            keyManager = new EcdhKeyExchanger();
        }
        if (keyManager == null) {
            return;
        }
        // A new pair is made on each call, so the stored public key changes every time.
        keyManager.generateKeyPair();
        publicKeyBytes = keyManager.getPublicKeyEncoded();
        MirrorLogger.debug3("WlanPublicKeyManager", "generateWlanPubEncoded success");
    }

    public ByteString getKeyByteString() {
        if (publicKeyBytes == null) {
            MirrorLogger.error3("WlanPublicKeyManager", "WlanPublicKeyManager getKeyByteString public key is null,it should not be never happened");
            return null;
        }
        // Copies the array, so later writes to publicKeyBytes do not change the returned
        // ByteString.
        return ByteString.copyFrom(publicKeyBytes);
    }

    public byte[] getPublicKeyBytes() {
        return publicKeyBytes;
    }
}
