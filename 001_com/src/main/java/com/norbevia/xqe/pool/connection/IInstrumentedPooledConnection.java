package com.norbevia.xqe.pool.connection;

import java.util.Set;

/**
 * Connections implementing this interface provide statistics to the connection pool.
 */
public interface IInstrumentedPooledConnection {

    /**
     * Returns the values that best represent the connection from an instrumentation point of view.
     *
     * @return A Set of Objects that represent the statistics of the connection.
     */
    Set<Object> getCachingStatistics();

}
