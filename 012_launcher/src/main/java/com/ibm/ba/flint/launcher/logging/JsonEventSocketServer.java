/*
 * Listens on a server socket and takes TCP clients one at a time, sending each client's
 * newline-delimited JSON log events through the inherited processStream to the handler given to
 * start. doRun runs on the receiver's single executor thread and loops while isRunning() is true.
 * The one-second accept timeout lets that loop recheck isRunning, so a stop can end it. Closing
 * the receiver closes the server socket in onClosed.
 */
package com.ibm.ba.flint.launcher.logging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonEventSocketServer extends JsonEventReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(JsonEventSocketServer.class);

    private final ServerSocket serverSock;

    public JsonEventSocketServer(final int port, final InetAddress ifAddress) throws IOException {
        this(new DefaultServerSocketFactory(), port, ifAddress);
    }

    public JsonEventSocketServer(final ServerSocketFactory factory, final int port, final InetAddress ifAddress) throws IOException {
       // A backlog of 2 limits how many connections can queue while the single worker thread is
       // busy with one client.
       this.serverSock = factory.createServerSocket(port, 2, ifAddress);
       // accept blocks at most 1000 ms, then throws SocketTimeoutException, which doRun ignores
       // before checking isRunning again.
       this.serverSock.setSoTimeout(1000);
    }

    /**
     * Reports the port actually bound, which is useful when the server was created with port 0.
     */
    public int getLocalPort() {
        return serverSock.getLocalPort();
    }

    @Override
    protected void onStarted() {
        LOGGER.info("Started JsonEventSocketServer at local address [{}]", serverSock.getLocalSocketAddress());
    }

    @Override
    protected void onStopped() {
        LOGGER.info("Stopped JsonEventSocketServer");
    }

    @Override
    protected void onClosed() {
        try {
            serverSock.close();
        } catch (IOException ex) {
            LOGGER.error("Unexpected error while closing ServerSocket", ex);
        } 
        LOGGER.info("Closed JsonEventSocketServer");
    }

    @Override
    protected void doRun() {
        while (isRunning()) {
            try {
                // Clients are served serially: no new connection is accepted until processStream
                // returns for the current one.
                final Socket clientSock = serverSock.accept();
                LOGGER.info("Client accepted: {}", clientSock.getRemoteSocketAddress());

                try {
                    processStream(clientSock.getInputStream());
                } finally {
                    LOGGER.info("Closing client: {}", clientSock.getRemoteSocketAddress());
                    // Runs whether processStream ended at end of stream, on close, or on an I/O
                    // error.
                    clientSock.close();
                }
            } catch (SocketTimeoutException ex) {
                // ignore; yep its lame.
            } catch (IOException ex) {
                // Other I/O errors are logged, and the loop keeps accepting while the receiver is
                // running.
                LOGGER.error("IO error", ex);
            }
        }
    }

    /**
     * Builds plain ServerSocket instances, passing through the port, backlog and bind address
     * unchanged.
     */
    private static final class DefaultServerSocketFactory extends ServerSocketFactory {
        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return new ServerSocket(port);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            return new ServerSocket(port, backlog);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException {
            return new ServerSocket(port, backlog, ifAddress);
        }
    }
}
