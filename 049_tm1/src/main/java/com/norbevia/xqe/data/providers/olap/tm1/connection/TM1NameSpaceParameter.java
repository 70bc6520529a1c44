package com.norbevia.xqe.data.providers.olap.tm1.connection;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 * TM1 Name Space Parameter.
 */
public final class TM1NameSpaceParameter extends AbstractConnectionParameter<String> {
    /**
     * Constructor
     * 
     * @param tm1NameSpace The TM1 Name Space
     */
    public TM1NameSpaceParameter(String tm1NameSpace) {
        // Key TM1_NAMESPACE; the two flags differ from the server name parameter, whose first flag
        // is true.
        super("TM1_NAMESPACE", tm1NameSpace, false, true);
    }

}
