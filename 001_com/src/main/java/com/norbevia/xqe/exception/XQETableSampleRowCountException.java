package com.norbevia.xqe.exception;

/**
 * Carries the row count of a table sample.
 *
 */

public class XQETableSampleRowCountException extends XQERuntimeException {

    private static final long serialVersionUID = 2734874592387532L;

    /**
     * The row count is the only payload; the message is whatever the superclass default gives.
     */
    private final int rowCount;

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Uses the no-argument superclass constructor, so it carries the generic internal-error key
     * and is counted under it.
     */
    public XQETableSampleRowCountException( int theRowCount ) {
        rowCount = theRowCount;
    }


}
