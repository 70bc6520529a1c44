package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * TM1 User Name Parameter.
 */
public class TM1UserNameParameter extends AbstractConnectionParameter<String> {
    /**
     * Constructor
     * 
     * @param userID The user id
     */
    public TM1UserNameParameter(String userID) {
        // Key UID; the first flag is true and the second false, the reverse of the name space
        // parameter.
        super("UID", userID, true, false);
    }

}
