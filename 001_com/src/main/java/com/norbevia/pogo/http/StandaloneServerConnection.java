package com.norbevia.pogo.http;

/**
 * A connection that belongs to no pool: it is opened for one exchange and then released.
 */
public class StandaloneServerConnection extends ServerConnection {

    public StandaloneServerConnection(String host, int port, boolean secure) {
        super(host, port, secure);
    }
}
