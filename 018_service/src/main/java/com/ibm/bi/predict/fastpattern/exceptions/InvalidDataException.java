package com.ibm.bi.predict.fastpattern.exceptions;

/**
 * Thrown when the data of an analysis can't be analysed (too few rows, constant fields).
 */
public class InvalidDataException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so it reaches callers without being declared on the way.
     */
    public InvalidDataException(String message) {
        super(message);
    }
}
