package com.ibm.bi.predict.fastpattern.exceptions;

/**
 * Thrown when the parameters of a pattern detection run are not valid.
 */
public class BadParametersException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it passes up through callers that don't declare it.
     */
    public BadParametersException(String message) {
        super(message);
    }
}
