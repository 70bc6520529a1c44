package com.norbevia.pogo.http;

/**
 * What a server connection goes back to when it is released (a pool).
 */
public interface ConnectionOwner {

    /**
     * Called from ServerConnection.release(), so the connection may go to another caller at once.
     */
    void releaseConnection(ServerConnection connection);
}
