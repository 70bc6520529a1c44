/*
 * Hands out connections to one process, making them through the factory up to the maximum and
 * blocking callers once that many are out. Released connections are kept on an idle stack for
 * reuse. dispose drops the idle ones so new ones can be made in their place.
 */
package com.norbevia.pogo.reportservice;

import java.util.ArrayDeque;
import java.util.Deque;

import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.ServerConnection;

/**
 * The connections to one report server process. A connection that failed is thrown away instead
 * of going back to the pool, unless dispose upon failure is off.
 */
public class ReportServerConnectionPool implements ConnectionOwner {

    private final RSComponentFactory mFactory;
    private final String mHost;
    private final int mPort;
    private final boolean mSecure;
    private final int mMaxConnections;
    private final boolean mAffineOnly;
    private final Deque<ReportServerConnection> mIdle = new ArrayDeque<ReportServerConnection>();
    private int mCreated;
    private boolean mDisposeUponFailure = true;

    public ReportServerConnectionPool(RSComponentFactory factory, String host, int port, boolean secure,
            int maxConnections, boolean affineOnly) {
        mFactory = factory;
        mHost = host;
        mPort = port;
        mSecure = secure;
        // A maximum of 0 or less becomes 1.
        mMaxConnections = Math.max(1, maxConnections);
        mAffineOnly = affineOnly;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public boolean isSecure() {
        return mSecure;
    }

    public void setDisposeUponFailure(boolean disposeUponFailure) {
        mDisposeUponFailure = disposeUponFailure;
    }

    public boolean isDisposeUponFailure() {
        return mDisposeUponFailure;
    }

    public synchronized ReportServerConnection getConnection() throws InterruptedException {
        // With a maximum of 2 and both connections out, the caller waits until a release or
        // dispose calls notifyAll.
        while (mIdle.isEmpty() && mCreated >= mMaxConnections) {
            wait();
        }
        ReportServerConnection connection = mIdle.poll();
        if (connection == null) {
            // The pool location is the creation count at that moment, so the first connections get
            // 0, then 1.
            connection = mFactory.newReportServerConnection(this, mCreated, mAffineOnly);
            mCreated++;
        }
        return connection;
    }

    public synchronized void releaseConnection(ServerConnection connection) {
        // Pushed on the front, so the connection released most recently is reused first; a
        // connection that is already idle is not added twice.
        if (connection instanceof ReportServerConnection && !mIdle.contains(connection)) {
            mIdle.push((ReportServerConnection) connection);
        }
        notifyAll();
    }

    /** Drops the idle connections. */
    public synchronized void dispose() {
        // Connections still out stay counted; only the idle ones free slots.
        mCreated -= mIdle.size();
        mIdle.clear();
        notifyAll();
    }
}
