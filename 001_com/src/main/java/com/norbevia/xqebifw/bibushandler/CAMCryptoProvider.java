/*
 * Implements the ICryptoProvider contract by delegating to a single static CAMFactory, so all
 * instances share one initialization state. initialize runs CAM setup once, guarded by an atomic
 * flag, and creates the session used for tokens; terminate clears the flag and shuts the factory
 * down. Each stream, socket, HTTP and data crypto method checks the flag first and throws
 * IllegalStateException when it is clear. Any CAMCryptoException is wrapped in a CryptoException,
 * so callers see only the provider's exception type. The two SSL-related methods return null.
 */
package com.norbevia.xqebifw.bibushandler;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.accman.jcam.crypto.DSServiceAccessSession;
import com.ibm.bi.org.apache.hadoop.io.CryptoException;
import com.ibm.bi.org.apache.hadoop.io.ICryptoProvider;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import mx4j.tools.remote.rmi.SSLRMIServerSocketFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;

/**
 * CryptoProvider using CAM.
 */
public final class CAMCryptoProvider
    implements ICryptoProvider
{

    /**
     * Static flag if crypto services are initialized.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    /**
     * CAM Factory to provide session based crypto services.
     */
    private static final CAMFactory CAM_FACTORY = new CAMFactory();

    /**
     * Service ID used when CAM is initialized.
     */
    public static final String SERVICE_ID = "XQE";

    /**
     * Byte array representation for the argument passed during CAM initialization.
     */
    private static final byte[] INITDOC
                    = "<initializeDocument><serviceID>XQE</serviceID></initializeDocument>".getBytes();

    /**
     * Error message.
     */
    private static final String ERRMSG_NOT_INITIALIZED = "CryptoProvider was already terminated.";

    /**
     * Created by initialize; getToken and verifyToken use it without consulting INITIALIZED, so
     * they rely on initialize having run.
     */
    private static DSServiceAccessSession session;

    /**
     * @see ICryptoProvider#initialize()
     */
    @Override
    public void initialize()
        throws CryptoException
    {
        // compareAndSet lets exactly one caller move the flag from false to true, so repeated or
        // concurrent calls run CAM setup only once while the flag stays set, and later calls
        // return without doing anything.
        if (INITIALIZED.compareAndSet(false, true))
        {
            INITIALIZED.set(true);
            try
            {
                // The byte form of INITDOC comes from String.getBytes with the platform default
                // charset, and the document names the same service ID as SERVICE_ID.
                CAM_FACTORY.initialize(INITDOC);
                session = new DSServiceAccessSession();
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }

    }

    /**
     * @see ICryptoProvider#terminate()
     */
    @Override
    public void terminate()
        throws CryptoException
    {
        // Only a caller that finds the flag set may terminate; a second terminate, or one before
        // any initialize, throws IllegalStateException instead of shutting the factory down twice.
        // The static session is left in place.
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
     * @see ICryptoProvider#encrypt(byte[])
     */
    @Override
    public byte[] encrypt(final byte[] data)
        throws CryptoException
    {
        if (INITIALIZED.get())
        {
            try
            {
                // A fresh session is obtained from the factory on each call, so no session is kept
                // between encryptions.
                return CAM_FACTORY.createEncryptingSession().encryptData(data);
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }

    }

    /**
     * @see ICryptoProvider#decrypt(byte[])
     */
    @Override
    public byte[] decrypt(final byte[] data)
        throws CryptoException
    {
        if (INITIALIZED.get())
        {
            try
            {
                // Decryption obtains its session through the same createEncryptingSession call and
                // uses its decryptData.
                return CAM_FACTORY.createEncryptingSession().decryptData(data);
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }

    }

    /**
     * @see ICryptoProvider#createEncryptingOutputStream(java.io.OutputStream)
     */
    @Override
    public OutputStream createEncryptingOutputStream(final OutputStream sourceOutputStream)
        throws CryptoException
    {
        if (INITIALIZED.get())
        {
            try
            {
                // The returned stream wraps sourceOutputStream; the flag is checked only when the
                // stream is created, not on later writes.
                return CAM_FACTORY.createEncryptingOutputStream(sourceOutputStream);
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }

    }

    /**
     * @see ICryptoProvider#createDecryptingInputStream(java.io.InputStream)
     */
    @Override
    public InputStream createDecryptingInputStream(final InputStream sourceInputStream)
        throws CryptoException
    {
        if (INITIALIZED.get())
        {
            try
            {
                // As with the output stream, the flag is checked once, when the stream is created.
                return CAM_FACTORY.createDecryptingInputStream(sourceInputStream);
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }

    }

    /**
     * @see ICryptoProvider#createHttpConnection(java.lang.String, int, boolean)
     */
    @Override
    public HttpConnection createHttpConnection(final String host, final int port, final boolean isSecure)
        throws CryptoException
    {
        if (INITIALIZED.get())
        {
            try
            {
                // Host, port and isSecure go straight to the factory, unlike createHttpClient,
                // which picks a different factory method for secure connections.
                return CAM_FACTORY.createHttpConnection(host, port, isSecure);
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }

    }

    /**
     * @see ICryptoProvider#createHttpClient(java.lang.String, int, boolean)
     */
    @Override
    public HttpClient createHttpClient(final String host, final int port, final boolean isSecure)
        throws CryptoException
    {
        if (INITIALIZED.get())
        {
            try
            {
                // A secure request goes to the pooled secure factory method, which takes no
                // isSecure argument; a plain request reaches createHttpClient with isSecure false.
                if (isSecure)
                {
                    return CAM_FACTORY.createSecurePooledHttpClient(host, port);
                }
                else
                {
                    return CAM_FACTORY.createHttpClient(host, port, isSecure);
                }
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }

    }

    /**
     * @see ICryptoProvider#createServerSocket(int, boolean)
     */
    @Override
    public ServerSocket createServerSocket(final int port, final boolean isSecure)
        throws CryptoException
    {
        if (INITIALIZED.get())
        {
            try
            {
                return CAM_FACTORY.createServerSocket(port, isSecure);
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }

    }

    /**
     * @see ICryptoProvider#createSocket(java.lang.String, int, boolean)
     */
    @Override
    public Socket createSocket(final String host, final int port, final boolean isSecure)
        throws CryptoException
    {
        if (INITIALIZED.get())
        {
            try
            {
                return CAM_FACTORY.createSocket(host, port, isSecure);
            }
            catch (CAMCryptoException e)
            {
                throw new CryptoException(e);
            }
        }
        else
        {
            throw new IllegalStateException(ERRMSG_NOT_INITIALIZED);
        }

    }

    /**
     * Not supported by this provider.
     * 
     * @return null
     * @throws CryptoException
     */
    @Override
    @Deprecated
    public SSLContext getSSLContext()
        throws CryptoException
    {
        return null;
    }

    /**
     * Not supported by this provider.
     * 
     * @return null
     * @throws CryptoException
     */
    @Override
    @Deprecated
    public SSLRMIServerSocketFactory createRMIServerSocketFactory()
        throws CryptoException
    {
        return null;
    }

    /**
     * Issues a token for arg through the session created by initialize and wraps any CAM failure
     * in a CryptoException.
     */
    @Override
    public byte[] getToken(final byte[] arg)
        throws CryptoException
    {
        try
        {
            return session.getToken(arg);
        }
        catch (CAMCryptoException e)
        {
            throw new CryptoException(e);
        }

    }

    /**
     * Checks the pair of byte arrays through the same session and returns its verdict; what each
     * argument means is set by DSServiceAccessSession.verifyToken.
     */
    @Override
    public boolean verifyToken(final byte[] arg1, final byte[] arg2)
        throws CryptoException
    {
        try
        {
            return session.verifyToken(arg1, arg2);
        }
        catch (CAMCryptoException e)
        {
            throw new CryptoException(e);
        }

    }

}
