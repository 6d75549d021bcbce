/*
 * Encrypts and decrypts strings with an AES key kept in the Android keystore under an alias the
 * caller picks, using AES/GCM with no padding. encrypt creates the key on first use and lets the
 * cipher pick a fresh IV. It then joins the Base64 IV and the Base64 ciphertext with SEPARATE_IV
 * into one string. decrypt splits that string with parse, checks the alias with checkAliasExist,
 * rebuilds the GCM parameters from the IV and decrypts. Both directions catch every exception and
 * return null instead of throwing, so callers must test for null.
 */
package com.xiaomi.mirror.utils;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.mirror.Logs;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES加密管理类，基于Keystore和AES/GCM/NoPadding进行加解密操作;
 * 步骤：创建/存储秘钥-->生成秘钥-->加密/解密;
 */
public class AESKeystoreUtils {

    public static final String TAG = "AESKeystoreUtils";

    /**
     * 加解密算法
     */
    public static String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * AndroidKeyStore相关, 定义了该常量;可直接使用不同的获取实例(getInstance)
     */
    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";

    /**
     * 分割 IV 和 加密数据
     */
    public static final String SEPARATE_IV = "_mirror_";

    /**
     * 秘钥别名, 需要在keystore存储
     */
    public static final String MIRROR_KEY_ALIAS = "_mirror_security_key_";

    /**
     * 检查当前别名在keystore是否存在;
     * 通过获取SecretKeyEntry的方式判断;
     * AndroidKeyStore属于AndroidKeyStoreSpi;
     *
     * @return 别名是否存在
     */
    public static boolean checkAliasExist(String alias) {
        // Any keystore failure is swallowed and reported as absent.
        try {
            final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // A KeyStore instance cannot be queried until it is loaded, and the Android keystore
            // is loaded with no stream or password.
            keyStore.load(null);
            // getEntry returns null when the alias is absent, which falls through to false.
            final KeyStore.Entry entry = keyStore.getEntry(alias, null);
            // 貌似有多种属性，这个可以先尝试下，若不行，则需要优化，毕竟是判断是否存在keystore中
            if (null != entry) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 创建对应的密钥;
     * 使用KEY_ALGORITHM_AES，也支持其他；
     * 然后设置一些配置信息；
     *
     * @param alias 别名
     */
    public static void createKey(String alias) {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            // The key is limited to GCM with no padding, matching TRANSFORMATION, so a cipher with
            // another mode or padding is rejected when initialised with this key.
            keyGenerator.init(
                    new KeyGenParameterSpec.Builder(alias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
            // Nothing is returned and a failure is only printed, so a caller finds out only when a
            // later lookup of the alias gets no entry.
            keyGenerator.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解密
     * 解析加密数据，获取对应的IV，通过IV和对应的密钥解密加密数据
     *
     * @param src 加密字符串(base64编码+分隔符_mirror_+base64编码)
     * @return 解密需要失败时返回null
     */
    public static String decrypt(String src, String alias) {
        try {
            // parse must yield exactly two parts, IV first and ciphertext second; anything else is
            // reported as a format error and ends in null.
            String[] values = parse(src);
            if (null == values) {
                throw new Exception("encrypt data format error.");
            }
            if (!checkAliasExist(alias)) {
                throw new Exception(alias + " not exist in keystore.");
            }
            final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            // The cast assumes the alias holds a secret key; any other entry type throws
            // ClassCastException, which the catch turns into null.
            KeyStore.SecretKeyEntry secretKeyEntry =
                    (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            final SecretKey secretKey = secretKeyEntry.getSecretKey();
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // GCM checks the 128-bit tag in doFinal, so altered ciphertext or a different key
            // throws there and yields null. The IV text was encoded with DEFAULT and may carry a
            // line break, which DEFAULT decoding accepts.
            final GCMParameterSpec spec =
                    new GCMParameterSpec(128, Base64.decode(values[0].getBytes(), Base64.DEFAULT));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            // The bytes become text through the platform default charset, the same one encrypt
            // used in getBytes.
            return new String(cipher.doFinal(Base64.decode(values[1], Base64.NO_WRAP)));
        } catch (Exception e) {
            Logs.e(TAG, "decrypt error. ", e);
        }
        return null;
    }

    /**
     * 加密
     * 生成返回的加密字符串需要携带IV，最后以base64编码给出(分隔符加base64编码)
     *
     * @param src 原始明文字符串
     * @return 返回加密字符串（IV base64编码_mirror_IV加密数据base64编码），异常情况下返回null
     */
    public static String encrypt(String src, String alias) {
        String result = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            keyStore.load(null);
            // The key is created on the first encrypt for an alias and reused afterwards, so
            // everything encrypted under one alias decrypts while that key stays in the keystore.
            if (!keyStore.containsAlias(alias)) {
                createKey(alias);
            }
            KeyStore.SecretKeyEntry secretKeyEntry =
                    (KeyStore.SecretKeyEntry) keyStore.getEntry(alias, null);
            final SecretKey secretKey = secretKeyEntry.getSecretKey();
            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher generates one; it is read back with getIV and shipped
            // with the ciphertext because decrypt needs it.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            final byte[] iv = cipher.getIV();
            String[] values = new String[]{new String(Base64.encode(iv, Base64.DEFAULT)),
                    Base64.encodeToString(cipher.doFinal(src.getBytes()), Base64.NO_WRAP)};
            // Standard Base64 uses only letters, digits, '+', '/', '=' and line breaks, so the
            // separator, which holds underscores, cannot occur inside either part and parse can
            // split on it safely.
            result = values[0] + SEPARATE_IV + values[1];
        } catch (Exception e) {
            Logs.e(TAG, "encrypt error. ", e);
        }
        return result;
    }

    /**
     * ["IV", "加密数据"]
     */
    public static String[] parse(String src) {
        // The separator has no regex metacharacters, so split treats it literally. Input with no
        // separator, with two separators, or with nothing after the separator does not give
        // exactly two parts, because split drops trailing empty parts, and returns null.
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        String[] values = src.split(SEPARATE_IV);
        if (null != values && values.length == 2) {
            return values;
        }
        return null;
    }
}
