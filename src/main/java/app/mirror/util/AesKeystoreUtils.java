/*
 * Encrypts and decrypts strings with an AES-GCM key kept in the Android keystore under an alias
 * the caller supplies. encrypt creates the key on first use and lets the cipher pick the IV. It
 * returns the Base64 IV and the Base64 ciphertext joined by "_mirror_". decrypt splits that string
 * with splitEncryptedData, checks the alias with isKeyExists, then rebuilds the cipher from the
 * stored IV and a 128-bit tag. Each method logs a failure and returns null instead of throwing.
 */
package app.mirror.util;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.mirror.MirrorLogger;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public abstract class AesKeystoreUtils {
    /**
     * Used for both directions, so it has to agree with the GCM block mode and NoPadding setting
     * given to the key in createKey.
     */
    public static String TRANSFORMATION = "AES/GCM/NoPadding";

    public static boolean isKeyExists(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore instance has to be loaded, here with no parameters, before
            // entries can be read.
            keyStore.load(null);
            if (keyStore.getEntry(alias, null) != null) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void createKey(String alias) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // The key may only be used with GCM and no padding, for both encryption and
            // decryption, which matches TRANSFORMATION.
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String decrypt(String encryptedData, String alias) {
        try {
            String[] splitEncryptedData = splitEncryptedData(encryptedData);
            if (splitEncryptedData != null) {
                if (isKeyExists(alias)) {
                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                    // Part 0 holds the IV; 128 bits is the GCM tag length used when the key
                    // encrypts.
                    cipher.init(Cipher.DECRYPT_MODE, ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey(), new GCMParameterSpec(128, Base64.decode(splitEncryptedData[0].getBytes(), Base64.DEFAULT)));
                    // Part 1 holds the ciphertext with its tag; doFinal throws when the tag does
                    // not match, such as for a different key or altered data, and the method
                    // returns null.
                    return new String(cipher.doFinal(Base64.decode(splitEncryptedData[1], Base64.NO_WRAP)));
                }
                throw new Exception(alias + " not exist in keystore.");
            }
            throw new Exception("encrypt data format error.");
        } catch (Exception e) {
            MirrorLogger.error2("AESKeystoreUtils", "decrypt error. ", e);
            return null;
        }
    }

    public static String encrypt(String plainText, String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(alias)) {
                createKey(alias);
            }
            SecretKey secretKey = ((KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null)).getSecretKey();
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // With no parameters, init makes the cipher generate the IV, which getIV then reads
            // back for the output string.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // The IV and the ciphertext are joined with "_mirror_"
            return new String(Base64.encode(cipher.getIV(), Base64.DEFAULT)) + "_mirror_" + Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            MirrorLogger.error2("AESKeystoreUtils", "encrypt error. ", e);
            return null;
        }
    }

    public static String[] splitEncryptedData(String encryptedData) {
        String[] split;
        // Input must split into exactly two parts: "a_mirror_b" gives ["a","b"], while
        // "a_mirror_b_mirror_c" gives three and "a_mirror_" gives just ["a"], because split drops
        // trailing empty strings, so both return null.
        if (TextUtils.isEmpty(encryptedData) || (split = encryptedData.split("_mirror_")) == null || split.length != 2) {
            return null;
        }
        return split;
    }
}
