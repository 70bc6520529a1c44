package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;
import com.norbevia.xqe.pool.connection.IConnectionParameter;

/**
 * This class specifies the CancelHint parameter.
 */
public class CancelHintParameter extends AbstractConnectionParameter<Boolean> {
    /**
     * Constructs cancel hint parameter with default value <code>true</code>.
     */
    public CancelHintParameter() {
        // The two trailing booleans are passed to the superclass as they stand; the default value
        // is true.
        super("CANCEL_HINT", Boolean.TRUE, true, true);
    }

    /**
     * Whether the connection parameter matches another parameter.  In this case, always returns
     * false.
     *
     * @param otherParam Another parameter.
     * @return      Always false.
     */
    @Override
    public boolean matches(final IConnectionParameter<?> otherParam) {
        // Returning false means this parameter never matches another one, even another cancel
        // hint.
        return false;
    }
}
