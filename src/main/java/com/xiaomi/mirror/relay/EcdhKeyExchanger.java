/*
 * Performs an ECDH key agreement on the secp256r1 curve. The constructor puts the Spongy Castle
 * provider first and prepares an EC key factory. generateKeyPair must then run before
 * getPublicKeyEncoded returns non-null and before deriveSharedSecret has a private key to use.
 * Each side sends its getPublicKeyEncoded bytes to the peer and passes the peer's bytes to
 * deriveSharedSecret, so both sides arrive at the same secret.
 */
package com.xiaomi.mirror.relay;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class EcdhKeyExchanger {
    public ECPrivateKey privateKey;
    public ECPublicKey publicKey;
    public KeyFactory keyFactory;
    public EcdhKeyExchanger(){
        // Position 1 gives this provider the highest priority for the "ECDH" and "EC" lookups. If
        // a provider with the same name is already installed, the provider list is left unchanged.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        initKeyFactory();
    }
    /**
     * Only keyFactory is kept from this method. A failure is printed and leaves keyFactory null.
     */
    public final void initKeyFactory(){
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("ECDH");
            keyGen.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
            keyFactory = KeyFactory.getInstance("EC");
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }
    public byte[] getPublicKeyEncoded(){
        // getEncoded gives the X.509 form, which deriveSharedSecret on the other side parses with
        // X509EncodedKeySpec.
        return publicKey == null ? null : publicKey.getEncoded();
    }

    /**
     * Returns null for null input or on any caught key or algorithm error. For secp256r1, a
     * successful agreement gives a 32-byte secret.
     */
    public byte[] deriveSharedSecret(byte[] encodedOtherPublicKey){
        if (encodedOtherPublicKey == null) return null;
        try {
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encodedOtherPublicKey));
            KeyAgreement keyAgreement = KeyAgreement.getInstance("ECDH");
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(publicKey, true);
            return keyAgreement.generateSecret();
        } catch (InvalidKeySpecException | InvalidKeyException | NoSuchAlgorithmException e) {
           e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces both keys together. A secret derived with the old keys will not match one derived
     * with the new ones, so the peers have to exchange public keys again.
     */
    public synchronized void generateKeyPair(){
        try {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("ECDH");
            keyGen.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
            KeyPair keyPair = keyGen.generateKeyPair();
            publicKey = (ECPublicKey) keyPair.getPublic();
            privateKey = (ECPrivateKey) keyPair.getPrivate();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }
}
