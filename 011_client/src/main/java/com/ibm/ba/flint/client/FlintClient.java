/*
 * Wraps one Thrift transport and hands out typed service clients that all share it. Each client is
 * built over a TMultiplexedProtocol keyed by the service name. That sits on one size-limited
 * compact protocol, wrapped so the SLF4J MDC and thread-local context providers can add context to
 * each call. The first constructor asks the core service for the client id, so building a client
 * also proves the connection works.
 */
package com.ibm.ba.flint.client;

import com.ibm.ba.flint.client.util.Slf4jMdcProvider;
import com.ibm.ba.flint.client.util.TContextualClientProtocol;
import com.ibm.ba.flint.client.util.ThreadLocalContextProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TTransport;

/**
 * A client wrapper for the Flint Thrift server.
 */
public class FlintClient implements AutoCloseable {

    private final TTransport transport;
    private final TProtocol protocol;
    private final Map<String, Object> serviceClientCache = new HashMap<>();
    private final long clientId;

    /**
     * Makes a round trip to the server, so a dead or refusing connection shows up here as a
     * TException.
     */
    FlintClient(TTransport theTransport) throws TException {
        this.transport = theTransport;
        this.protocol = createProtocol(transport);
        this.clientId = fetchClientId();
    }

    FlintClient(TTransport theTransport, long theClientId) {
        this.transport = theTransport;
        this.protocol = createProtocol(transport);
        this.clientId = theClientId;
    }

    private static TProtocol createProtocol(TTransport transport) {
        // string length limit 16 MiB, container length limit 1,000,000
        TProtocol baseProtocol = new TCompactProtocol(transport,
            16777216L, 1000000L);
        TContextualClientProtocol contextProtocol = new TContextualClientProtocol(baseProtocol);
        contextProtocol.addProvider(new Slf4jMdcProvider());
        contextProtocol.addProvider(new ThreadLocalContextProvider());
        return contextProtocol;
    }

    private long fetchClientId() throws TException {
        return getService(Services.CORE_SERVICE).getClientId();
    }

    public boolean isOpen() {
        return transport.isOpen();
    }

    @Override
    public void close() {
        if (transport.isOpen()) {
            transport.close();
        }
    }

    public long getClientId() {
        return clientId;
    }

    public <T, U extends TServiceClient> T getService(
            ServiceDesc<T, U> service) {
        // Keyed by service name, so each FlintClient builds one client per service and reuses it
        // on later calls; the same name is the multiplex key that routes the call on the server.
        Object serviceClient = serviceClientCache.computeIfAbsent(service.getName(),
            (key) -> service.getClientFactory().getClient(
                new TMultiplexedProtocol(protocol, key)));
        return service.getIface().cast(serviceClient);
    }
}
