/*
 * Runs client callbacks, void or value-returning, against a FlintClient it supplies, passing
 * TException on.
 */
package com.norbevia.xqerdp.flint;

import org.apache.thrift.TException;

public interface ClientRequestExecutor {
    void execute(final ClientRequest originalRequest) throws TException;

    <R> R executeWithResponse(final ClientRequestWithResponse<R> originalRequest) throws TException;
}
