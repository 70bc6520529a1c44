package com.ibm.bi.predict.exceptions;

/**
 * Thrown when the parameters of an analysis are not valid.
 */
public class BadParametersException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes out of an analysis without a throws clause.
     */
    public BadParametersException(String message) {
        super(message);
    }
}
