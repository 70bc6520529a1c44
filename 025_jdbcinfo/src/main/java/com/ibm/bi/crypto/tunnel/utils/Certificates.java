package com.ibm.bi.crypto.tunnel.utils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Reading and writing X.509 certificates in PEM form.
 */
public final class Certificates
{
    private static final String BEGIN = "-----BEGIN CERTIFICATE-----\n";
    private static final String END = "\n-----END CERTIFICATE-----\n";
    private static final int PEM_LINE_LENGTH = 64;

    private Certificates()
    {
    }

    /**
     * Reads one certificate, PEM or DER encoded, from in.
     */
    public static X509Certificate x509CertificateFromPem(InputStream in) throws CertificateException
    {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
    }

    /**
     * The certificate in PEM form: its DER encoding in base64, 64 characters a line, between the
     * BEGIN and END CERTIFICATE lines.
     */
    public static byte[] pemEncodedCertificateContent(X509Certificate certificate) throws CertificateEncodingException
    {
        // The MIME encoder splits lines at 64 characters with "\n" and adds none after the last
        // line, which is why END begins with "\n". For example, a 1,000-byte DER gives 1,336
        // characters: 20 full lines and a last line of 56.
        Base64.Encoder encoder = Base64.getMimeEncoder(PEM_LINE_LENGTH, "\n".getBytes(StandardCharsets.US_ASCII));
        String pem = BEGIN + encoder.encodeToString(certificate.getEncoded()) + END;
        // All the characters are base64 or header text, so US-ASCII encodes them one byte each.
        return pem.getBytes(StandardCharsets.US_ASCII);
    }
}
