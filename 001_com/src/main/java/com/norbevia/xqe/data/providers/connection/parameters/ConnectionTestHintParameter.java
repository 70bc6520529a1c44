package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Parameter to hint the data provider test is enabled.
 */
public class ConnectionTestHintParameter extends AbstractConnectionParameter<Boolean> {

    public ConnectionTestHintParameter() {
        // The value is always TRUE; only the parameter's presence carries information.
        super("CONNECTION_TEST", Boolean.TRUE, true, true);
    }
}
