/*
 * Collects host, port, timeouts and optional TLS settings, then opens a socket and wraps it in a
 * FlintClient. build opens the transport first, plain or over TLS, and then constructs the client,
 * whose client-id fetch checks the link. If that fails, the socket is closed and the error is
 * rethrown as a TTransportException. The port comes from a PortProvider that is read on each
 * build, so the same builder, or the factory from asFactory, can follow a port that changes.
 */
package com.ibm.ba.flint.client;

import com.ibm.ba.flint.thrift.util.TSocketHack;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fluent builder for building {@link FlintClient} instances.
 */
public class FlintClientBuilder {

    /**
     * Special value indicating an infinite timeout.
     */
    public static final int INFINITE_TIMEOUT = 0;

    /**
     * The default flint service host address.
     */
    public static final String DEFAULT_HOST = "localhost";

    /**
     * The default flint service port.
     */
    public static final int DEFAULT_PORT = 58008;

    private static final Logger LOGGER = LoggerFactory.getLogger(FlintClientBuilder.class);

    /**
     * Both timeouts are in milliseconds: 60,000 for connecting and 600,000 for reads on the open
     * socket.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 1000 * 60; // 60 sec
    private static final int DEFAULT_SOCKET_TIMEOUT = 1000 * 60 * 10; // 10min

    private static final String DEFAULT_SSL_PROTOCOL = "TLSv1.2";

    private String host = DEFAULT_HOST;
    /**
     * Read lazily in createTransport, so a provider that resolves the port late still works;
     * setPort just replaces it with a constant.
     */
    private PortProvider portProvider = () -> DEFAULT_PORT;
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    private boolean sslEnabled = false;
    private String sslProtocol = DEFAULT_SSL_PROTOCOL;
    private String sslTrustStore = null;
    private String sslTrustStorePass = null;
    private String sslTrustStoreType = null;
    private String sslTrustManagerType = null;
    private String sslKeyStore = null;
    private String sslKeyStorePass = null;
    private String sslKeyStoreType = null;
    private String sslKeyManagerType = null;

    public FlintClientBuilder setHost(String theHost) {
        if (null == theHost || theHost.isEmpty()) {
            throw new IllegalArgumentException("host must be non-null and non-empty");
        }
        this.host = theHost;
        return this;
    }

    public FlintClientBuilder setPort(int thePort) {
        // The valid TCP port range. Zero is rejected here, but a custom provider that returns less
        // than 1 is only caught at build.
        if (thePort < 1 || thePort > 65535) {
            throw new IllegalArgumentException("port must be > 0 and <= 65535");
        }
        this.portProvider = () -> thePort;
        return this;
    }

    public FlintClientBuilder setPortProvider(PortProvider thePortProvider) {
        if (null == thePortProvider) {
            throw new IllegalArgumentException("portProvider must be non-null");
        }
        this.portProvider = thePortProvider;
        return this;
    }

    public FlintClientBuilder setConnectTimeout(int theConnectTimeout) {
        // Zero is allowed and means no timeout; only negative values are rejected.
        if (theConnectTimeout < INFINITE_TIMEOUT) {
            throw new IllegalArgumentException("connectTimeout must be >= 0");
        }
        this.connectTimeout = theConnectTimeout;
        return this;
    }

    public FlintClientBuilder setSocketTimeout(int theSocketTimeout) {
        if (theSocketTimeout < INFINITE_TIMEOUT) {
            throw new IllegalArgumentException("socketTimeout must be >= 0");
        }
        this.socketTimeout = theSocketTimeout;
        return this;
    }

    public FlintClientBuilder setSSLEnabled(boolean isEnabled) {
        this.sslEnabled = isEnabled;
        return this;
    }

    public FlintClientBuilder setSSLProtocol(String protocol) {
        this.sslProtocol = protocol;
        return this;
    }

    /**
     * Nothing is validated here; a null or empty key store path makes the TLS parameters skip the
     * key store.
     */
    public FlintClientBuilder setSSLKeyStore(String keyStore, String keyPass,
            String keyManagerType, String keyStoreType) {
        this.sslKeyStore = keyStore;
        this.sslKeyStorePass = keyPass;
        this.sslKeyStoreType = keyStoreType;
        this.sslKeyManagerType = keyManagerType;
        return this;
    }

    public FlintClientBuilder setSSLTrustStore(String trustStore, String trustPass,
            String trustManagerType, String trustStoreType) {
        this.sslTrustStore = trustStore;
        this.sslTrustStorePass = trustPass;
        this.sslTrustStoreType = trustStoreType;
        this.sslTrustManagerType = trustManagerType;
        return this;
    }

    public FlintClient build() throws TTransportException {
        TTransport transport = createTransport();

        try {
            FlintClient client = new FlintClient(transport);
            return client;
        } catch (TTransportException ex) {
            LOGGER.error("Failed to establish transport to server {}:{}", host, portProvider.getPort(), ex);
            if (transport.isOpen()) {
                transport.close();
            }
            throw ex;
        } catch (TException ex) {
            LOGGER.error("Failed to validate transport to server {}:{}", host, portProvider.getPort(), ex);
            if (transport.isOpen()) {
                transport.close();
            }
            throw new TTransportException("Failed to validate connection", ex);
        }
    }

    public FlintClientFactory asFactory() {
        // The reference captures this builder, so each create call reads the settings as they are
        // at that moment and opens a new connection.
        return this::build;
    }

    private TTransport createTransport() throws TTransportException {
        int portNumber = portProvider.getPort();
        // Catches providers that return 0 or a negative value to signal that no port is known,
        // before any socket is made.
        if (portNumber < 1) {
            throw new TTransportException("The port number could not be resolved.");
        }

        try {
            TSocket socket;
            if (sslEnabled) {
                // The TLS factory returns a socket that is already connected, using the connect
                // timeout.
                socket = TSSLTransportFactory.getClientSocket(host, portNumber, connectTimeout,
                        createSSLTransportParams());
                // does NOT override connect timeout; but we do NOT provide socket timeout as param
                socket.setSocketTimeout(socketTimeout);
            } else {
                // The plain socket takes the read timeout before the connect timeout, and it must
                // be opened explicitly.
                socket = new TSocket(new TConfiguration(), host, portNumber, socketTimeout, connectTimeout);
                socket.open();  // already opened by SSL
            }
            // Applied on both paths after the socket is open, with a size of 65,536.
            TSocketHack.resizeBuffers(socket, 65536); // 64k

            return socket;
        } catch (TTransportException ex) {
            LOGGER.error("Failed to establish transport to server {}:{}", host, portNumber, ex);
            throw ex;
        }
    }

    private TSSLTransportFactory.TSSLTransportParameters createSSLTransportParams() {
        // The second argument, the cipher suite list, is left null.
        TSSLTransportFactory.TSSLTransportParameters sslParams =
                new TSSLTransportFactory.TSSLTransportParameters(sslProtocol, null);
        // The key store and trust store are each set only when a non-empty path is given; their
        // password and type values are passed as they are, even if null.
        if (null != sslKeyStore && !sslKeyStore.isEmpty()) {
            sslParams.setKeyStore(sslKeyStore, sslKeyStorePass, sslKeyManagerType, sslKeyStoreType);
        }
        if (null != sslTrustStore && !sslTrustStore.isEmpty()) {
            sslParams.setTrustStore(sslTrustStore, sslTrustStorePass, sslTrustManagerType,
                    sslTrustStoreType);
        }
        return sslParams;
    }
}
