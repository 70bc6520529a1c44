/*
 * Generates key material with the JCA and Bouncy Castle and writes it as a JKS file: a 2048-bit
 * RSA pair, a SHA256withRSA certificate signed with its own private key, one key entry, then the
 * file. Any security, certificate-building or I/O failure comes out as a CAMCryptoException naming
 * the path.
 */
package com.ibm.bi.platform.commons.crypto.internal.session;

import com.ibm.bi.platform.commons.crypto.CAMCryptoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates Java key stores (JKS) for services of this installation.
 */
public class JavaKeyStoreSession
{
    public static final String KEY_ALIAS = "key";
    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final long VALIDITY_DAYS = 365;

    /**
     * Writes a new key store at the path (replacing any file there, creating missing directories)
     * holding a new RSA key pair under {@link #KEY_ALIAS} with a self-signed certificate, valid
     * for a year, that also makes the store usable as a trust store. The password protects the
     * store and the key.
     */
    public void createKeystoreWithKeyAndSelfSignedCert(String path, String password) throws CAMCryptoException
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
            generator.initialize(KEY_SIZE, new SecureRandom());
            KeyPair keyPair = generator.generateKeyPair();

            // One timestamp is both serial number and start of validity, so two stores made in the
            // same millisecond get the same serial; the end is now plus 365 days, 31,536,000,000
            // ms later.
            long now = System.currentTimeMillis();
            X500Name subject = new X500Name("CN=" + KEY_ALIAS);
            // Issuer and subject are the same name, which is what makes the certificate
            // self-signed.
            JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(subject,
                    BigInteger.valueOf(now), new Date(now), new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS)),
                    subject, keyPair.getPublic());
            X509Certificate cert = new JcaX509CertificateConverter()
                    .getCertificate(certBuilder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate())));

            KeyStore keyStore = KeyStore.getInstance("JKS");
            // Loading with a null stream creates an empty store; setKeyEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            // The same characters protect the key entry and the whole file, so one password opens
            // both.
            char[] secret = password.toCharArray();
            keyStore.setKeyEntry(KEY_ALIAS, keyPair.getPrivate(), secret, new X509Certificate[] { cert });

            File file = new File(path);
            // The absolute form gives a relative name such as ks.jks the working directory as
            // parent, where getParentFile of the bare name would be null.
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs())
            {
                throw new IOException("Can't create directory " + parent);
            }
            // Opening the stream truncates an existing file, so a failure while storing leaves
            // that file incomplete.
            try (OutputStream out = new FileOutputStream(file))
            {
                keyStore.store(out, secret);
            }
        }
        catch (GeneralSecurityException | OperatorCreationException | IOException ex)
        {
            throw new CAMCryptoException("Can't create key store " + path, ex);
        }
    }
}
