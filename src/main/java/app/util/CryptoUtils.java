/*
 * Hybrid encryption helper. Each instance makes a random 128-bit AES key, RSA-encrypts its Base64
 * text with the public key from the embedded certificate, and keeps that result. encrypt pairs
 * AES-encrypted content with this encrypted key, and decrypt uses the same instance's AES key. The
 * public key is parsed once and cached for all instances. Every checked failure surfaces as
 * CryptoException.
 */
package app.util;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class CryptoUtils {

    /**
     * PEM text parsed by loadPublicKey. Only the certificate's public key is used; its validity is
     * not checked here.
     */
    public static String CERTIFICATE =
            "-----BEGIN CERTIFICATE-----\n"
                    + "MIICDzCCAXigAwIBAgIEWMX4OjANBgkqhkiG9w0BAQUFADBMMQswCQYDVQQGEwJD\n"
                    + "TjEPMA0GA1UEChMGeGlhb21pMQ8wDQYDVQQLEwZ4aWFvbWkxGzAZBgNVBAMTEmFj\n"
                    + "Y291bnQueGlhb21pLmNvbTAeFw0xNzAzMTMwMTM5MDZaFw0xODAzMTMwMTM5MDZa\n"
                    + "MEwxCzAJBgNVBAYTAkNOMQ8wDQYDVQQKEwZ4aWFvbWkxDzANBgNVBAsTBnhpYW9t\n"
                    + "aTEbMBkGA1UEAxMSYWNjb3VudC54aWFvbWkuY29tMIGfMA0GCSqGSIb3DQEBAQUA\n"
                    + "A4GNADCBiQKBgQCRDQSxAwWUmA57Isfphgl7H+QHgw9qObsvZM0Xx1YeDzKYVB62\n"
                    + "ypGPcPfxnvD0+EfpdhbsMQYeO495BPPzFk+TsFJl4aR47k9sstxrIu7AFeFbdvGg\n"
                    + "ubcEu3y/cAk7CcFE7aqKaW7+WFJzLaPVTj6tn0IUe7lFpHXnBFkpzZMVxwIDAQAB\n"
                    + "MA0GCSqGSIb3DQEBBQUAA4GBAICkoEOZ9OtLeZDSQpTqzq8GfU19C/aJCD6Ex7sl\n"
                    + "YqqXVn/p6AozxihEyvIilM56hyaKlLzNJdxPVRYUim6nv6r+kOwE8i7yDRAfcaZD\n"
                    + "nbBeTATPI7E3iKXLF64gjm3Syq8Pw30Yi2azEdB9U+57GBRa0cxAU6wfhn5GSXM6\n"
                    + "W+j0\n"
                    + "-----END CERTIFICATE-----\n";
    public static class CryptoException extends Exception {
        public CryptoException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * content holds the AES output. key holds the RSA-encrypted AES key, the same string for every
     * payload of one instance.
     */
    public static class EncryptedPayload {
        public String content;
        public String key;
    }

    public final SecretKey aesKey;
    public final String encodedKey;
    /**
     * Static cache filled by loadPublicKey; volatile, so a key set on one thread is seen on
     * others. Two first calls at once may each parse the certificate, and the last write stays.
     */
    public static volatile PublicKey publicKey = null;

    public CryptoUtils() throws CryptoException {
        aesKey = generateAesKey();
        // URL-safe Base64 without line breaks uses - and _ in place of + and /. Padding is kept,
        // so the 16-byte key becomes 24 characters ending in ==.
        String rawKey = Base64.encodeToString(aesKey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
        encodedKey = encryptKey(rawKey, loadPublicKey());
    }

    public static SecretKey generateAesKey() throws CryptoException {
        try {
            KeyGenerator keygen = KeyGenerator.getInstance("AES");
            SecureRandom sr = new SecureRandom();
            int keySize = 128;
            keygen.init(keySize);
            return keygen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    public static PublicKey loadPublicKey() throws CryptoException {
        if (publicKey != null) {
            return publicKey;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(
                    new ByteArrayInputStream(CERTIFICATE.getBytes("UTF-8")));
            publicKey = cert.getPublicKey();
            return publicKey;
        } catch (CertificateException e) {
            throw new CryptoException(e);
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * A new AesCoder is built from the raw key bytes on every call, and its CoderException is
     * wrapped.
     */
    public static String encryptAes(String m, SecretKey key) throws CryptoException {
        AesCoder c = new AesCoder(key.getEncoded());
        try {
            return c.encrypt(m);
        } catch (AesCoder.CoderException e) {
            throw new CryptoException(e);
        }
    }

    public String decrypt(String m) throws CryptoException {
        return decryptAes(m, aesKey);
    }

    /**
     * Same key handling as encryptAes, in the decrypt direction.
     */
    public static String decryptAes(String m, SecretKey key) throws CryptoException {
        AesCoder c = new AesCoder(key.getEncoded());
        try {
            return c.decrypt(m);
        } catch (AesCoder.CoderException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * The key field was computed once in the constructor, so each call runs only the AES step.
     */
    public EncryptedPayload encrypt(String d) throws CryptoException {
        EncryptedPayload e = new EncryptedPayload();
        e.content = encryptAes(d, aesKey);
        e.key = encodedKey;
        return e;
    }

    /**
     * With PKCS#1 v1.5 padding, RSA takes one block. The UTF-8 input may be at most the modulus
     * size in bytes minus 11, or the cipher throws and the error is wrapped.
     */
    public static String encryptKey(String m, PublicKey publicKey) throws CryptoException {
        return rsaEncrypt(m, publicKey, "RSA/ECB/PKCS1Padding");
    }

    public static String rsaEncrypt(String m,
                                     Key publicKey,
                                     String transformation) throws CryptoException {
        // Null or empty input returns an empty string without touching the cipher.
        if (TextUtils.isEmpty(m)) {
            return "";
        }

        try {
            byte[] originalContent = m.getBytes("UTF-8");
            byte[] encryptedContent = transform(originalContent, publicKey, transformation);
            byte[] encodedContent = Base64.encode(encryptedContent, Base64.NO_WRAP | Base64.URL_SAFE);
            return new String(encodedContent, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Encrypt mode only, over the whole array in one doFinal. Each of the five checked cipher
     * exceptions becomes the cause of a CryptoException.
     */
    public static byte[] transform(byte[] content,
                                    Key key,
                                    String transformation) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(content);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (BadPaddingException e) {
            throw new CryptoException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        }
    }
}
