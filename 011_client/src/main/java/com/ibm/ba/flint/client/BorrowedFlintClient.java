/*
 * Borrows a client from the pool when constructed and gives it back on close, so it fits a
 * try-with-resources block; after setNotReusable, close discards the client instead of returning
 * it for reuse.
 */
package com.ibm.ba.flint.client;

import org.apache.thrift.TException;

/**
 * Utility for auto-return to client pool.
 */
public class BorrowedFlintClient implements AutoCloseable {

    private final FlintClientPool pool;
    private FlintClient client;
    private boolean notReusable = false;

    public BorrowedFlintClient(FlintClientPool pool) throws TException {
        this.pool = pool;
        client = pool.borrowClient();
    }

    public void setNotReusable() {
        this.notReusable = true;
    }

    public FlintClient client() {
        if (null == client) {
            throw new IllegalStateException("client already returned to pool");
        }
        return client;
    }

    @Override
    public void close() {
        if (null != client) {
            pool.returnClient(client, notReusable);
            // Clearing the field makes a second close do nothing and makes client() throw.
            client = null;
        }
    }
}
