/*
 * A standalone server connection that keeps its host and port, so setupHTTPClient rebuilds the
 * client for them, always passing false and null as the last two arguments.
 */
package com.norbevia.xqe.bibushandler;

import com.norbevia.pogo.http.StandaloneServerConnection;

public class XQEStandaloneServerConnection extends StandaloneServerConnection
{
    String localhost;
    int    localport;

    public XQEStandaloneServerConnection(final String host, final int port, final boolean ssl)
    {
        super(host, port, ssl);
        localhost = host;
        localport = port;
    }

    protected void setupHTTPClient()
    {
        setupHTTPClient(localhost, localport, false, null);
    }
}
