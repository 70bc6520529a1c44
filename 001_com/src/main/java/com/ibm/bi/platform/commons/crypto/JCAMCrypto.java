package com.ibm.bi.platform.commons.crypto;

import com.ibm.bi.platform.commons.crypto.internal.session.JavaKeyStoreSession;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLContext;

/**
 * Entry point to the platform's crypto services: random passwords, key store sessions and the
 * SSL context of this JVM.
 */
public final class JCAMCrypto
{
    private static final int PASSWORD_BYTES = 24;
    /**
     * SecureRandom serves concurrent callers, so one instance is shared.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private JCAMCrypto()
    {
    }

    /**
     * A new random password (24 random bytes, URL-safe Base64, 32 characters).
     */
    public static String createPassword()
    {
        byte[] bytes = new byte[PASSWORD_BYTES];
        RANDOM.nextBytes(bytes);
        // 24 bytes encode to exactly 32 Base64 characters (24 / 3 × 4), so no padding is ever
        // dropped; the URL alphabet uses '-' and '_' instead of '+' and '/'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static JavaKeyStoreSession createJavaKeyStoreSession()
    {
        return new JavaKeyStoreSession();
    }

    /**
     * The JVM's default SSL context (its default key and trust stores).
     * 
     * @throws IllegalStateException when the JVM has no usable default context
     */
    public static SSLContext getSSLContext()
    {
        try
        {
            return SSLContext.getDefault();
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * The cipher suites the context supports.
     */
    public static String[] getSupportedCipherSuites(SSLContext context)
    {
        // Supported, not enabled: the list can include suites the context leaves off by default.
        return context.getSupportedSSLParameters().getCipherSuites();
    }
}
