package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * TM1 Server Name Parameter.
 */
public final class TM1ServerNameParameter extends AbstractConnectionParameter<String> {
    /**
     * Constructor
     * 
     * @param tm1ServerName The TM1 Server Name
     */
    public TM1ServerNameParameter(String tm1ServerName) {
        // Key TM1_SERVER_NAME, with both constructor flags true.
        super("TM1_SERVER_NAME", tm1ServerName, true, true);
    }

}
