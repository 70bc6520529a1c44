/*
 * Functional callback that makes one Thrift call on a FlintClient and returns its result.
 */
package com.norbevia.xqerdp.flint;

import com.ibm.ba.flint.client.FlintClient;

import org.apache.thrift.TException;

@FunctionalInterface
public interface ClientRequestWithResponse<R> {
    R execute(final FlintClient client) throws TException;
}
