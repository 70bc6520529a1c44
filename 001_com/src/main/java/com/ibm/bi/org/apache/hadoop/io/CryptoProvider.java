/*
 * Keeps one process-wide ICryptoProvider in a volatile field and forwards each static crypto call
 * to it through get, the one check every forwarding method passes. initialize and terminate are
 * synchronized with each other, so an install and a removal never interleave, while forwarding
 * calls read the field without the lock.
 */
package com.ibm.bi.org.apache.hadoop.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;

/**
 * Static entry point to the crypto services. The service installs its {@link ICryptoProvider}
 * once at start (the class named by the DependencyInjection.CryptoProvider setting); every
 * operation hands on to it, and throws IllegalStateException while none is installed.
 */
public final class CryptoProvider
{
    private static final String ERRMSG_NOT_INITIALIZED = "CryptoProvider was not initialized.";

    /**
     * Volatile so a provider published by initialize on one thread is seen by forwarding calls on
     * other threads, which read it without locking.
     */
    private static volatile ICryptoProvider provider = null;

    private CryptoProvider()
    {
    }

    /**
     * Installs and initializes the provider. A later call replaces the provider in use.
     */
    public static synchronized void initialize(ICryptoProvider cryptoProvider) throws CryptoException
    {
        if (cryptoProvider == null)
        {
            throw new IllegalArgumentException("cryptoProvider");
        }
        // The provider is initialized before it is published, so if its initialize throws, the
        // field keeps its earlier value and no caller reaches a provider that isn't ready.
        cryptoProvider.initialize();
        provider = cryptoProvider;
    }

    /**
     * Terminates and removes the installed provider.
     */
    public static synchronized void terminate() throws CryptoException
    {
        // Nothing installed makes get throw here, so a second terminate in a row fails.
        ICryptoProvider current = get();
        // Cleared before the provider's own terminate runs, so even when that throws, later calls
        // fail at get instead of reaching the terminating provider.
        provider = null;
        current.terminate();
    }

    private static ICryptoProvider get()
    {
        // The field is read once into a local, so a concurrent terminate can't turn it null
        // between the check and the return.
        ICryptoProvider current = provider;
        if (current == null)
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }
        return current;
    }

    public static byte[] encrypt(byte[] data) throws CryptoException
    {
        return get().encrypt(data);
    }

    public static byte[] decrypt(byte[] data) throws CryptoException
    {
        return get().decrypt(data);
    }

    public static OutputStream createEncryptingOutputStream(OutputStream sourceOutputStream) throws CryptoException
    {
        return get().createEncryptingOutputStream(sourceOutputStream);
    }

    public static InputStream createDecryptingInputStream(InputStream sourceInputStream) throws CryptoException
    {
        return get().createDecryptingInputStream(sourceInputStream);
    }

    public static HttpConnection createHttpConnection(String host, int port, boolean isSecure) throws CryptoException
    {
        return get().createHttpConnection(host, port, isSecure);
    }

    public static HttpClient createHttpClient(String host, int port, boolean isSecure) throws CryptoException
    {
        return get().createHttpClient(host, port, isSecure);
    }

    public static ServerSocket createServerSocket(int port, boolean isSecure) throws CryptoException
    {
        return get().createServerSocket(port, isSecure);
    }

    public static Socket createSocket(String host, int port, boolean isSecure) throws CryptoException
    {
        return get().createSocket(host, port, isSecure);
    }

    public static byte[] getToken(byte[] secret) throws CryptoException
    {
        return get().getToken(secret);
    }

    public static boolean verifyToken(byte[] secret, byte[] token) throws CryptoException
    {
        return get().verifyToken(secret, token);
    }
}
