package app.mirror.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import java.security.SecureRandom;

/**
 * Base64 and key helpers, and the encrypted preference values: a value is stored in the "Mirror"
 * preferences as AesKeystoreUtils.encrypt gives it (Base64 IV, "_mirror_", Base64 ciphertext).
 */
public final class EncryptUtils {
    private static final String PREFS = "Mirror";
    private static final String KEY_ALIAS = "mirror_prefs";
    /** Preference values that older versions stored in plain text. */
    private static final String[] ENCRYPTED_KEYS = {"trusted_terminal"};

    private EncryptUtils() {
    }

    public static byte[] base64Decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String base64EncodeToString(byte[] data) {
        return base64Encode(data);
    }

    public static byte[] generateRandomKey(int bits) {
        byte[] key = new byte[bits / 8];
        new SecureRandom().nextBytes(key);
        return key;
    }

    public static byte[] generateAESKey(int bits) {
        return generateRandomKey(bits);
    }

    public static String getAesString(Context context, String key) {
        String stored = prefs(context).getString(key, null);
        return stored == null ? null : AesKeystoreUtils.decrypt(stored, KEY_ALIAS);
    }

    public static void putAesString(Context context, String key, String value) {
        String encrypted = AesKeystoreUtils.encrypt(value, KEY_ALIAS);
        if (encrypted != null) {
            prefs(context).edit().putString(key, encrypted).apply();
        }
    }

    /** Encrypts the values that an older version left in plain text. */
    public static void migratePrefs(Context context) {
        for (String key : ENCRYPTED_KEYS) {
            String stored = prefs(context).getString(key, null);
            if (stored != null && AesKeystoreUtils.splitEncryptedData(stored) == null) {
                putAesString(context, key, stored);
            }
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
