package com.norbevia.cdms.ds.sforce.request;

/**
 * Unchecked failure of a Salesforce request, carrying the API error code where one is known
 * (0 otherwise).
 */
public class SForceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public SForceException(String message) {
        this(message, 0, null);
    }

    public SForceException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public SForceException(Throwable cause) {
        // cause must not be null. The message is taken from the cause and may be null.
        this(cause.getMessage(), 0, cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Throws t unchanged when it is unchecked, otherwise wrapped in an SForceException.
     */
    public static void rethrow(Throwable t) {
        // RuntimeExceptions, SForceException among them, and Errors pass through unwrapped, so
        // nothing is wrapped twice. Only checked throwables are wrapped, with code 0. The method
        // never returns.
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw new SForceException(t);
    }
}
