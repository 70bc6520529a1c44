package com.ibm.bi.crypto.tunnel.tls;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The credentials a tunnel client shows in a mutually authenticated TLS handshake: a key pair with
 * its self-signed certificate, and the certificates of the tunnel destinations it trusts.
 */
public final class ClientTlsCredentials
{
    private static final int KEY_SIZE = 2048;
    private static final long VALIDITY_DAYS = 365;
    private static final String SUBJECT = "CN=tunnel client";
    private static final String KEY_ALIAS = "client";
    private static final String TRUSTED_ALIAS = "trusted-";

    private final KeyPair keyPair;
    private final X509Certificate[] chain;
    /**
     * Kept in the order added; each one's index becomes the suffix of its alias in the key store.
     */
    private final List<X509Certificate> trusted = new ArrayList<X509Certificate>();

    private ClientTlsCredentials(KeyPair keyPair, X509Certificate certificate)
    {
        this.keyPair = keyPair;
        // The chain holds only the self-signed certificate, since no issuer stands behind it.
        this.chain = new X509Certificate[] {certificate};
    }

    /**
     * New credentials: a fresh RSA key pair and a self-signed certificate for it, valid for a
     * year from now.
     */
    public static ClientTlsCredentials newClientTlsCredentials() throws GeneralSecurityException
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name subject = new X500Name(SUBJECT);
        // Issuer and subject are the same name, which makes the certificate self-signed. The
        // serial is a random non-negative 64-bit number, and validity runs from now to now +
        // 31,536,000,000 ms (365 days).
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
            new BigInteger(64, new SecureRandom()), new Date(now), new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)),
            subject, keyPair.getPublic());
        try {
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            return new ClientTlsCredentials(keyPair, certificate);
        }
        catch (OperatorCreationException e) {
            // Wrapped so that callers handle a single checked exception type.
            throw new GeneralSecurityException(e);
        }
    }

    public void addTrustedCertificate(X509Certificate certificate)
    {
        this.trusted.add(certificate);
    }

    /**
     * The client's certificate chain, its own certificate first.
     */
    public X509Certificate[] certificateChain()
    {
        // Returns a copy of the array so callers cannot swap the certificates held here; the
        // certificate objects themselves are shared.
        return this.chain.clone();
    }

    /**
     * Writes the key, its chain and the trusted certificates as a PKCS#12 key store with an empty
     * password.
     */
    public void serialize(OutputStream out) throws IOException, GeneralSecurityException
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A fresh PKCS12 store has to be loaded, here as empty, before any entry can be set.
        store.load(null, null);
        // The same empty password protects both the key entry and the store as a whole.
        char[] password = new char[0];
        store.setKeyEntry(KEY_ALIAS, this.keyPair.getPrivate(), password, (Certificate[]) this.chain);
        for (int i = 0; i < this.trusted.size(); i++) {
            // Aliases run "trusted-0", "trusted-1" and so on, so a certificate added twice gets
            // two entries.
            store.setCertificateEntry(TRUSTED_ALIAS + i, this.trusted.get(i));
        }
        store.store(out, password);
    }
}
