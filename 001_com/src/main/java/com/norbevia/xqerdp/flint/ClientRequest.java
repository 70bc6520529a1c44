/*
 * Functional callback that makes one void Thrift call on a supplied FlintClient.
 */
package com.norbevia.xqerdp.flint;

import com.ibm.ba.flint.client.FlintClient;

import org.apache.thrift.TException;

@FunctionalInterface
public interface ClientRequest {
    void execute(final FlintClient client) throws TException;
}
