/*
 * Holds one process-wide 256-bit AES key as raw bytes. generateKey creates it, and it is read back
 * either as a protobuf ByteString copy or as the stored array. Until generateKey runs, or after
 * release, both getters log an error and return null.
 */
package car.cast;

import com.google.protobuf.ByteString;
import com.xiaomi.mirror.MirrorLogger;

import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class EncryptPublicKeyManager {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    public static volatile EncryptPublicKeyManager instance = null;
    public byte[] keyBytes = null;

    public static EncryptPublicKeyManager getInstance() {
        if (instance == null) {
            synchronized (EncryptPublicKeyManager.class) {
                if (instance == null) {
                    instance = new EncryptPublicKeyManager();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the key and the singleton; the next getInstance builds a new manager with no key.
     */
    public void release() {
        keyBytes = null;
        instance = null;
    }

    public void generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // A 256-bit key encodes to 32 bytes; a missing AES provider is rethrown as an
            // unchecked exception.
            keyGenerator.init(256);
            SecretKey secretKey = keyGenerator.generateKey();
            keyBytes = secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public ByteString getKeyByteString() {
        byte[] keyBytes = this.keyBytes;
        if (keyBytes == null) {
            MirrorLogger.error3("EncryptPublicKeyManager", "car getKeyByteString public key is null,it should not be never happened");
            return null;
        }
        return ByteString.copyFrom(keyBytes);
    }

    /**
     * Returns the stored array itself, not a copy, so changes a caller makes show up in later
     * reads.
     */
    public byte[] getKeyBytes() {
        byte[] keyBytes = this.keyBytes;
        if (keyBytes == null) {
            MirrorLogger.error3("EncryptPublicKeyManager", "car getKeyByteString public key is null,it should not be never happened");
        }
        return keyBytes;
    }
}
