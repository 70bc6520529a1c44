package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Classifies a server as a 'server' parameter.
 */
public final class ServerParameter extends AbstractConnectionParameter<String> {

    public ServerParameter(final String server) {
        // Stored under key SERVER with both flags true.
        super("SERVER", server, true, true);
    }
}
