package com.norbevia.xqe.bibushandler;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.xqe.exception.XQERuntimeException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;

/**
 * This is an XQE specific implementation of the Communication Crypto Provider
 * (CCP) APIs.
 * 
 */
public final class CryptoProvider
{
    /**
     * Guards every operation; false means not yet initialized or already terminated.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private static final CAMFactory CAM_FACTORY = new CAMFactory();

    public static final String SERVICE_ID = "XQE";

    /**
     * Encoded with the platform default charset.
     */
    private static final byte[] INITDOC = ("<initializeDocument>" + "<serviceID>" + SERVICE_ID + "</serviceID>"
            + "</initializeDocument>").getBytes();

    private static final String ERRMSG_ALREADY_INITIALIZED = "CrpytoProvider was already initialized.";

    private static final String ERRMSG_NOT_INITIALIZED = "CryptoProvider was already terminated.";

    // Static initializer to initialize on classloading.
    static
    {
        try
        {
            initialize();
        }
        catch (Exception e)
        {
            throw new XQERuntimeException(e);
        }
    }

    /**
     * Initialize the CryptoProvider
     * 
     * @throws CAMCryptoException
     */
    public static void initialize() throws CAMCryptoException
    {
        // compareAndSet lets only one caller run factory initialization; repeat calls do nothing.
        if (INITIALIZED.compareAndSet(false, true))
        {
            INITIALIZED.set(true);
            CAM_FACTORY.initialize(INITDOC);
        }
    }

    /**
     * Terminate the CryptoProvider
     * 
     * @throws CAMCryptoException
     */
    public static void terminate() throws CAMCryptoException
    {
        // Termination succeeds only once per initialize; a second call throws
        // IllegalStateException.
        if (INITIALIZED.compareAndSet(true, false))
        {
            CAM_FACTORY.terminate();
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }
    }

    /**
     * Encrypt a byte array.
     * 
     * @param data
     *            - the data to be encrypted
     * 
     * @return encrypted data
     * @throws CAMCryptoException
     */
    public static byte[] encrypt(final byte[] data) throws CAMCryptoException
    {
        // Each call opens a new encrypting session; nothing is shared between calls.
        if (INITIALIZED.get())
        {
            return CAM_FACTORY.createEncryptingSession().encryptData(data);
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }
    }

    /**
     * decrypt a byte array.
     * 
     * @param data
     *            - the data to be decrypted
     * 
     * @return decrypted data in a byte array
     * @throws CAMCryptoException
     */
    public static byte[] decrypt(final byte[] data) throws CAMCryptoException
    {
        // Uses the same check as encrypt; after terminate, every operation throws
        // IllegalStateException.
        if (INITIALIZED.get())
        {
            return CAM_FACTORY.createEncryptingSession().decryptData(data);
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }
    }

    /**
     * Obtain an encrypting output stream
     * 
     * @param sourceOutputStream
     *            - the target output stream
     * @return encrypting output stream
     * @throws CAMCryptoException
     */
    public static OutputStream createEncryptingOutputStream(final OutputStream sourceOutputStream)
            throws CAMCryptoException
    {
        if (INITIALIZED.get())
        {
            return CAM_FACTORY.createEncryptingOutputStream(sourceOutputStream);
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }
    }

    /**
     * Obtain a decrypting input stream
     * 
     * @param sourceInputStream
     *            - the source input stream
     * @return decrypting input stream
     * @throws CAMCryptoException
     */
    public static InputStream createDecryptingInputStream(final InputStream sourceInputStream)
            throws CAMCryptoException
    {
        if (INITIALIZED.get())
        {
            return CAM_FACTORY.createDecryptingInputStream(sourceInputStream);
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }
    }

    /**
     * Create an HttpConnection
     * 
     * @param host
     * @param port
     * @param isSecure
     * @return the connection
     * @throws Exception
     */
    public static HttpConnection createHttpConnection(final String host, final int port, final boolean isSecure)
            throws Exception
    {
        // Host, port and isSecure are passed unchanged to the factory.
        if (INITIALIZED.get())
        {
            return CAM_FACTORY.createHttpConnection(host, port, isSecure);
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }
    }

    /**
     * Create an HttpClient
     * 
     * @return HttpClient
     * @throws Exception
     */
    public static HttpClient createHttpClient(final String host, final int port, final boolean isSecure)
            throws Exception
    {
        if (INITIALIZED.get())
        {
            return CAM_FACTORY.createHttpClient(host, port, isSecure);
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }
    }
}
