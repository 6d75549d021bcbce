/*
 * Builds a TLSv1.2 SSLContext around a freshly generated 2048-bit RSA key pair and a self-signed
 * X.509 certificate, both kept only in an in-memory keystore. Every createSslContext call makes a
 * new key and certificate. getSharedContext creates one instance lazily and returns it after that;
 * it and initSharedContext are serialized on the class lock. Any checked exception from key,
 * certificate or context setup propagates to the caller.
 */
package com.xiaomi.mirror.connection;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public abstract class SslContexts {
    /**
     * Null until the first successful initialization; a failed attempt leaves it null, so the next
     * getSharedContext call tries again.
     */
    public static SSLContext sharedContext;

    /**
     * Replaces the shared context unconditionally, so calling it again swaps in a new key and
     * certificate.
     */
    public static synchronized void initSharedContext() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, OperatorCreationException {
        sharedContext = createSslContext();
    }

    public static SSLContext createSslContext() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, OperatorCreationException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair keyPair = gen.genKeyPair();

        Calendar cal = Calendar.getInstance();
        // Validity starts one day back, so a peer whose clock runs slightly behind still sees the
        // certificate as valid. Example: called on day D, the certificate runs from D-1 to ten
        // years after D-1.
        cal.add(Calendar.DATE, -1);
        Date startDate = cal.getTime();
        cal.add(Calendar.YEAR, 10);
        Date endDate = cal.getTime();

        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        nameBuilder.addRDN(BCStyle.CN, "123");
        // The random 128-bit hex serial-number attribute makes each generated name differ; the
        // certificate's own serial is always 1.
        nameBuilder.addRDN(BCStyle.SERIALNUMBER, new BigInteger(128, new Random()).toString(16));

        // Issuer and subject are the same name, and the certificate is signed with the pair's own
        // private key, which makes it self-signed; the locale governs how the validity dates are
        // encoded.
        X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(
                nameBuilder.build(),
                BigInteger.ONE,
                startDate,
                endDate,
                Locale.ENGLISH,
                nameBuilder.build(),
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded())
        );

        ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(keyPair.getPrivate());
        X509CertificateHolder holder = certBuilder.build(signer);
        X509Certificate cert;
        cert = new JcaX509CertificateConverter().getCertificate(holder);

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty store in memory; nothing is written to disk.
        keyStore.load(null, "123".toCharArray());
        keyStore.setKeyEntry(
                "123",
                keyPair.getPrivate(),
                "123".toCharArray(),
                new Certificate[]{cert}
        );

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // This password must match the one given for the key entry, or the key managers cannot
        // recover the private key.
        keyManagerFactory.init(keyStore, "123".toCharArray());

        SSLContext tls12Context = SSLContext.getInstance("TLSv1.2");
        // Peers use freshly generated self-signed certificates, so no chain is checked
        tls12Context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // An empty list means no certificate authorities are named when a client
                // certificate is requested.
                return new X509Certificate[0];
            }
        }}, new SecureRandom());
        return tls12Context;
    }

    public static synchronized SSLContext getSharedContext() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, OperatorCreationException {
        // The synchronized check makes concurrent first calls build only one context.
        if (sharedContext == null) {
            initSharedContext();
        }
        return sharedContext;
    }
}
