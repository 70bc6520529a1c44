package com.ibm.ba.flint.client;

import org.apache.thrift.transport.TTransportException;

/**
 * A factory interface for producing new {@link FlintClient} instances.
 */
@FunctionalInterface
public interface FlintClientFactory {

    /**
     * Must return a connected client or throw; the pool adds whatever it returns.
     */
    FlintClient create() throws TTransportException;
}
