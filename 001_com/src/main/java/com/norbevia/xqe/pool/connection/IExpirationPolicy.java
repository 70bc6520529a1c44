package com.norbevia.xqe.pool.connection;

/**
 * Policy that can be consulted by the connection pool to decide whether or not
 * a resource can be released.
 */
public interface IExpirationPolicy {

    /**
     * The values are ordered from weakest to strongest release.
     */
    public enum ExpirationResponse {
        // do not release resource
        DO_NOTHING,
        // only release resource if it is currently not in-use
        RELEASE_IF_IDLE,
        // release resource regardless of its state
        RELEASE_IMMEDIATELY
    }


    /**
     * Indicates if the resource can be released
     *
     * @param pooledConnection Instance of the pooled connection
     * @return how the resource may be released
     */
    ExpirationResponse canExpire(IPooledConnection pooledConnection);

}
