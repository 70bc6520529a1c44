/*
 * Lends up to a fixed number of connections to one host, port and scheme, creating them on demand
 * and reusing released ones. Each new connection gets the pool as owner, so its release() returns
 * it here and wakes threads blocked in getConnection.
 */
package com.norbevia.pogo.http;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool of connections to one server. {@link #getConnection()} waits while every connection is
 * in use; a connection comes back when it is released.
 */
public class ConnectionPool implements ConnectionOwner {

    private final String mHost;
    private final int mPort;
    private final boolean mSecure;
    private final int mMaxConnections;
    private final Deque<ServerConnection> mIdle = new ArrayDeque<ServerConnection>();
    private int mCreated;

    public ConnectionPool(String host, int port, boolean secure, int maxConnections) {
        mHost = host;
        mPort = port;
        mSecure = secure;
        // A zero or negative limit becomes 1.
        mMaxConnections = Math.max(1, maxConnections);
    }

    public synchronized ServerConnection getConnection() {
        // A loop because notifyAll wakes every waiter, and another waiter may take the freed
        // connection first.
        while (mIdle.isEmpty() && mCreated >= mMaxConnections) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for a connection", e);
            }
        }
        // push and poll both work at the head, so the connection released last is reused first.
        ServerConnection connection = mIdle.poll();
        if (connection == null) {
            connection = new PooledConnection(mHost, mPort, mSecure);
            connection.setConnectionOwner(this);
            mCreated++;
        }
        return connection;
    }

    public synchronized void releaseConnection(ServerConnection connection) {
        // A connection released twice leaves only one idle entry.
        if (!mIdle.contains(connection)) {
            mIdle.push(connection);
        }
        notifyAll();
    }

    private static final class PooledConnection extends ServerConnection {
        PooledConnection(String host, int port, boolean secure) {
            super(host, port, secure);
        }
    }
}
