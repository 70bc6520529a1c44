package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * This class specifies the UseSSL parameter.
 */
public class UseSSLParameter extends AbstractConnectionParameter<Boolean> {

    /**
     * Constructs a parameter for using SSL.
     */
    public UseSSLParameter() {
        // Defaults to true, so SSL is used unless the value is overridden.
        super("USE_SSL", Boolean.TRUE, true, true);
    }
}
