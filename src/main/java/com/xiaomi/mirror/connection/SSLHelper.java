/*
 * Builds one process-wide TLS 1.2 SSLContext, created lazily by getSslContext and cached in
 * sSslContext under the class lock. Creation generates a fresh 2048-bit RSA key pair and signs a
 * self-issued X.509 certificate with it. Both go into an in-memory key store that backs the
 * context's key managers. Every call to createSSLContext replaces the cached context with one that
 * holds a new key and certificate.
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
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

public class SSLHelper {
    /**
     * Assigned only inside the class lock; callers should read it through getSslContext so that
     * creation happens on first use.
     */
    public static SSLContext sSslContext;

    public static void createSSLContext() throws IOException, KeyManagementException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, OperatorCreationException {
        synchronized (SSLHelper.class) {
            // create the certificate under the English locale, then restore the previous locale
            final Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.ENGLISH);
            try {
                sSslContext = createSslContextUnderEnglish();
            } finally {
                // Restored in finally so a failed creation does not leave the default locale
                // changed.
                Locale.setDefault(locale);
            }
        }
    }

    public static SSLContext createSslContextUnderEnglish() throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException,
            OperatorCreationException {
        // RSA key size: 2048 bits
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        KeyPair keyPair = keyGen.genKeyPair();

        // Validity starts one day before now, so a peer whose clock is slightly behind still
        // accepts the certificate, and ends ten years after that start.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);
        Date originDate = calendar.getTime();
        calendar.add(Calendar.YEAR, 10);
        Date afterDate = calendar.getTime();

        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);

        builder.addRDN(BCStyle.CN, "123");
        // A random 128-bit value in hex goes into the name's SERIALNUMBER attribute, while the
        // certificate's own serial number is fixed at one.
        String serial = new BigInteger(128, new Random()).toString(16);
        builder.addRDN(BCStyle.SERIALNUMBER, serial);

        // The same name is used as issuer and subject, and the certificate is signed below with
        // the pair's own private key, so it is self-signed.
        X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(builder.build(),
                BigInteger.ONE, originDate, afterDate, builder.build(), keyPair.getPublic());

        ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(
                keyPair.getPrivate());
        JcaX509CertificateConverter jcaX509CertificateConverter = new JcaX509CertificateConverter();
        X509Certificate certificate = jcaX509CertificateConverter.getCertificate(certBuilder.build(contentSigner));

        // create keystore
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty key store in memory; the key entry then gets
        // a chain of just this certificate.
        keyStore.load(null, "123".toCharArray());
        keyStore.setKeyEntry("123", keyPair.getPrivate(),
                "123".toCharArray(), new Certificate[]{certificate});
        // The key managers present this key and certificate during the handshake.
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.
                getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, "123".toCharArray());

        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) {

                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }
                }}, new SecureRandom());

        return sslContext;
    }

    public static SSLContext getSslContext() throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, OperatorCreationException {
        synchronized (SSLHelper.class) {
            // The class lock is reentrant, so createSSLContext can take it again here; later
            // callers get the cached context.
            if (sSslContext == null) {
                createSSLContext();
            }
            return sSslContext;
        }
    }
}
