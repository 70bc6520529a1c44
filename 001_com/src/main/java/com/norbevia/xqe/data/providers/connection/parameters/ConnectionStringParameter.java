package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Parameter to hold the 'raw' or complete connection string.
 */
public class ConnectionStringParameter extends AbstractConnectionParameter<String> {

    public ConnectionStringParameter(final String connectionString) {
        // The whole connection string is matchable, so differing strings yield differing
        // parameters.
        super("CONNECTION_STRING", connectionString, true, true);
    }

}
