package com.ibm.bi.predict.dataaccess.exception;

/**
 * Thrown by a data access provider asked for something it doesn't hold (a column or statistic).
 */
public class IllegalDataAccessRequest extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so the data access interfaces throw it without declaring it.
     */
    public IllegalDataAccessRequest() {
        super();
    }

    public IllegalDataAccessRequest(String message) {
        super(message);
    }
}
