package com.norbevia.accman.jcam.crypto;

import com.norbevia.accman.jcam.crypto.gss.CAM_GSSHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.protocol.Protocol;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/**
 * Entry point to the access manager's cryptographic services for one service of the installation
 * (its service ID comes with the initialize document
 * <code>&lt;initializeDocument&gt;&lt;serviceID&gt;XQE&lt;/serviceID&gt;&lt;/initializeDocument&gt;</code>):
 * encryption with the installation's key, plain or TLS sockets and HTTP clients (TLS through the
 * JVM's JSSE key and trust stores), and GSS negotiation helpers.
 */
public class CAMFactory
{
    private static final int IV_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private String serviceId;
    private volatile boolean initialized;

    public CAMFactory()
    {
    }

    /**
     * A factory already initialized for the given service.
     */
    public CAMFactory(String serviceId) throws CAMCryptoException
    {
        if (serviceId == null || serviceId.trim().isEmpty())
        {
            throw new CAMCryptoException("No service ID");
        }
        this.serviceId = serviceId.trim();
        this.initialized = true;
    }

    public void initialize(byte[] initializeDocument) throws CAMCryptoException
    {
        Document doc;
        try
        {
            doc = new SAXReader().read(new ByteArrayInputStream(initializeDocument));
        }
        catch (DocumentException e)
        {
            throw new CAMCryptoException("Malformed initialize document", e);
        }
        String id = doc.getRootElement().elementTextTrim("serviceID");
        if (id == null || id.isEmpty())
        {
            throw new CAMCryptoException("The initialize document names no serviceID");
        }
        serviceId = id;
        // Fails here rather than at first use when the key cannot be had.
        CAMKeyStore.getKey();
        initialized = true;
    }

    public void terminate()
    {
        initialized = false;
    }

    private void checkInitialized() throws CAMCryptoException
    {
        if (!initialized)
        {
            throw new CAMCryptoException("CAMFactory is not initialized" + (serviceId == null ? "" : " for " + serviceId));
        }
    }

    public EncryptingSession createEncryptingSession() throws CAMCryptoException
    {
        checkInitialized();
        return new EncryptingSession();
    }

    private Cipher streamCipher(int mode, byte[] iv) throws CAMCryptoException
    {
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, CAMKeyStore.getKey(), new IvParameterSpec(iv));
            return cipher;
        }
        catch (GeneralSecurityException e)
        {
            throw new CAMCryptoException("Cannot set up the stream cipher", e);
        }
    }

    /**
     * A stream that encrypts what is written to it into the given one; a random IV goes first.
     */
    public OutputStream createEncryptingOutputStream(OutputStream out) throws CAMCryptoException
    {
        checkInitialized();
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        try
        {
            out.write(iv);
        }
        catch (IOException e)
        {
            throw new CAMCryptoException("Cannot write to the stream", e);
        }
        return new CipherOutputStream(out, streamCipher(Cipher.ENCRYPT_MODE, iv));
    }

    /**
     * A stream that decrypts what {@link #createEncryptingOutputStream(OutputStream)} wrote.
     */
    public InputStream createDecryptingInputStream(InputStream in) throws CAMCryptoException
    {
        checkInitialized();
        byte[] iv = new byte[IV_BYTES];
        try
        {
            int read = 0;
            while (read < IV_BYTES)
            {
                int n = in.read(iv, read, IV_BYTES - read);
                if (n < 0)
                {
                    throw new CAMCryptoException("The stream holds no encrypted data");
                }
                read += n;
            }
        }
        catch (IOException e)
        {
            throw new CAMCryptoException("Cannot read the stream", e);
        }
        return new CipherInputStream(in, streamCipher(Cipher.DECRYPT_MODE, iv));
    }

    private static Protocol protocol(boolean secure)
    {
        return Protocol.getProtocol(secure ? "https" : "http");
    }

    public HttpConnection createHttpConnection(String host, int port, boolean secure) throws CAMCryptoException
    {
        checkInitialized();
        return new HttpConnection(host, port, protocol(secure));
    }

    /**
     * A client for one caller at a time; secure hosts are reached over JSSE.
     */
    public HttpClient createHttpClient() throws CAMCryptoException
    {
        checkInitialized();
        return new HttpClient();
    }

    public HttpClient createHttpClient(String host, int port, boolean secure) throws CAMCryptoException
    {
        HttpClient client = createHttpClient();
        client.getHostConfiguration().setHost(host, port, protocol(secure));
        return client;
    }

    public HttpClient createHttpClient(URL url) throws CAMCryptoException
    {
        boolean secure = "https".equalsIgnoreCase(url.getProtocol());
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return createHttpClient(url.getHost(), port, secure);
    }

    /**
     * A client to the host over TLS that many threads may share; it keeps a pool of connections.
     */
    public HttpClient createSecurePooledHttpClient(String host, int port) throws CAMCryptoException
    {
        checkInitialized();
        HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
        client.getHostConfiguration().setHost(host, port, protocol(true));
        return client;
    }

    public ServerSocket createServerSocket(int port, boolean secure) throws CAMCryptoException
    {
        checkInitialized();
        ServerSocketFactory factory = secure ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
        try
        {
            return factory.createServerSocket(port);
        }
        catch (IOException e)
        {
            throw new CAMCryptoException("Cannot listen on port " + port, e);
        }
    }

    /**
     * A connected socket; a null host is this machine.
     */
    public Socket createSocket(String host, int port, boolean secure) throws CAMCryptoException
    {
        checkInitialized();
        SocketFactory factory = secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        try
        {
            return host == null ? factory.createSocket(java.net.InetAddress.getLoopbackAddress(), port)
                                : factory.createSocket(host, port);
        }
        catch (IOException e)
        {
            throw new CAMCryptoException("Cannot connect to " + host + ":" + port, e);
        }
    }

    /**
     * A socket connected to the URL's host and port, secure for https.
     */
    public Socket createSocket(URL url) throws CAMCryptoException
    {
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        return createSocket(url.getHost(), port, "https".equalsIgnoreCase(url.getProtocol()));
    }

    public CAM_GSSHelper createGSSHelper(Subject serviceSubject) throws CAMCryptoException
    {
        checkInitialized();
        return new CAM_GSSHelper(serviceSubject);
    }
}
