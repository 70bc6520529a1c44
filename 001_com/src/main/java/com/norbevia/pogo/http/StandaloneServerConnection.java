package com.norbevia.pogo.http;

import org.apache.commons.httpclient.protocol.Protocol;

/**
 * A connection that belongs to no pool: it is opened for one exchange and then released.
 */
public class StandaloneServerConnection extends ServerConnection {

    /**
     * No owner is set, so release() only ends the request.
     */
    public StandaloneServerConnection(String host, int port, boolean secure) {
        super(host, port, secure);
    }

    /**
     * Points the HTTP client's host configuration at host:port, over SSL or not; a null protocol
     * takes the scheme's registered one.
     */
    protected void setupHTTPClient(String host, int port, boolean ssl, Protocol protocol) {
        // A given protocol wins, and ssl is read only when it is null. Host and port here may
        // differ from the ones given at construction, which sendRequest uses for its URL.
        Protocol p = protocol != null ? protocol : Protocol.getProtocol(ssl ? "https" : "http");
        getHttpClient().getHostConfiguration().setHost(host, port, p);
    }
}
