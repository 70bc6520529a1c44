package com.ibm.norbevia.pogo.zipi.impl;

import com.ibm.norbevia.pogo.zipi.ZipiID;

/**
 * A dummy ZipiID implementation that is used when Zipi is disabled, or when a
 * request cannot be associated with valid ZipiIDs.
 * 
 * 
 */
public class NullZipiID implements ZipiID {

    private static final long serialVersionUID = 4997069348381905556L;
    private static final ZipiID SINGLETON = new NullZipiID();

    public static ZipiID getInstance() {
        return SINGLETON;
    }

    private NullZipiID() {
        // Defined only to avoid instantiation warning.
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Log all events associated with a null ZipiID.
     * 
     * @return true Always true.
     */
    public boolean shouldLog() {
        // Unlike the other null objects, this one does not suppress logging.
        return true;
    }
}
