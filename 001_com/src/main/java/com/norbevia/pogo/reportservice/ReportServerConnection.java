/*
 * Sends requests to one report server process over a ServerConnection whose host, port and
 * security come from the owning ReportServerConnectionPool. It records its slot in the pool and
 * whether it takes only affine requests, and it can retry a failed send once.
 */
package com.norbevia.pogo.reportservice;

import java.io.IOException;

import com.norbevia.pogo.http.ConnectionOwner;
import com.norbevia.pogo.http.ServerConnection;

/**
 * A connection to a report server process, owned by the connection pool of its process facade.
 * With auto retry on, a request that fails to reach the process is sent once more.
 */
public class ReportServerConnection extends ServerConnection {

    private final RSComponentFactory mFactory;
    private final int mPoolLocation;
    private final boolean mAffineRequestsOnly;
    /**
     * Off until set, so by default a failed send is thrown at once.
     */
    private boolean mAutoRetry;

    public ReportServerConnection(RSComponentFactory factory, ConnectionOwner owner, int poolLocation,
            boolean affineRequestsOnly) {
        // The superclass constructor must run first, so static helpers read the pool here; an
        // owner that is not a pool gives localhost, port 0 and no SSL.
        super(hostOf(owner), portOf(owner), secureOf(owner));
        mFactory = factory;
        mPoolLocation = poolLocation;
        mAffineRequestsOnly = affineRequestsOnly;
        setConnectionOwner(owner);
    }

    private static String hostOf(ConnectionOwner owner) {
        return owner instanceof ReportServerConnectionPool ? ((ReportServerConnectionPool) owner).getHost() : "localhost";
    }

    private static int portOf(ConnectionOwner owner) {
        return owner instanceof ReportServerConnectionPool ? ((ReportServerConnectionPool) owner).getPort() : 0;
    }

    private static boolean secureOf(ConnectionOwner owner) {
        return owner instanceof ReportServerConnectionPool && ((ReportServerConnectionPool) owner).isSecure();
    }

    public RSComponentFactory getFactory() {
        return mFactory;
    }

    public int getPoolLocation() {
        return mPoolLocation;
    }

    public boolean isAffineRequestsOnly() {
        return mAffineRequestsOnly;
    }

    public void setAutoRetry(boolean autoRetry) {
        mAutoRetry = autoRetry;
    }

    @Override
    public int sendRequest(String path) throws IOException {
        try {
            return super.sendRequest(path);
        } catch (IOException e) {
            if (!mAutoRetry) {
                throw e;
            }
            // A second failure goes to the caller; there is no third try.
            return super.sendRequest(path);
        }
    }
}
