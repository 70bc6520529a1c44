package com.ibm.bi.org.apache.hadoop.io;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import mx4j.tools.remote.rmi.SSLRMIServerSocketFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;

/**
 * Crypto services that a deployment plugs into {@link CryptoProvider}: data and stream encryption,
 * secured sockets and HTTP connections, and shared-secret tokens.
 */
public interface ICryptoProvider
{
    /**
     * Called by CryptoProvider.initialize before the provider is installed; throwing keeps it from
     * being installed.
     */
    void initialize() throws CryptoException;

    /**
     * Called by CryptoProvider.terminate after the provider has been removed.
     */
    void terminate() throws CryptoException;

    byte[] encrypt(byte[] data) throws CryptoException;

    byte[] decrypt(byte[] data) throws CryptoException;

    OutputStream createEncryptingOutputStream(OutputStream sourceOutputStream) throws CryptoException;

    InputStream createDecryptingInputStream(InputStream sourceInputStream) throws CryptoException;

    /**
     * isSecure selects a secured or a plain connection, as in the socket methods below.
     */
    HttpConnection createHttpConnection(String host, int port, boolean isSecure) throws CryptoException;

    HttpClient createHttpClient(String host, int port, boolean isSecure) throws CryptoException;

    ServerSocket createServerSocket(int port, boolean isSecure) throws CryptoException;

    Socket createSocket(String host, int port, boolean isSecure) throws CryptoException;

    /**
     * CryptoProvider has no static pass-through for the two deprecated methods.
     */
    @Deprecated
    SSLContext getSSLContext() throws CryptoException;

    @Deprecated
    SSLRMIServerSocketFactory createRMIServerSocketFactory() throws CryptoException;

    /**
     * Derives a token from a shared secret.
     */
    byte[] getToken(byte[] secret) throws CryptoException;

    /**
     * True when the token was derived from the secret.
     */
    boolean verifyToken(byte[] secret, byte[] token) throws CryptoException;
}
