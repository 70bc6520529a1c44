package com.norbevia.cdms.ds.siebel.sdb;

/**
 * This exception class is used to throw exception regarding SiebelDataBean
 * operations.
 *
 */
public class SDBException extends Exception{

    private static final long serialVersionUID = 1L;

    /**
     * Default code; the two-argument and three-argument constructors always overwrite it.
     */
    public static final int CONNECTION_FAILED        = 0;

    public static final int QUERY_EXECUTION_ERROR    = 1;

    public static final int BUSSERVICE_EXECUTION_ERROR = 2;

    private int errorCode   = CONNECTION_FAILED;

    /**
     * Gets the error code for the SDB exception.
     * @return returns an error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Gets the error message for the SDB exception.
     * @return a string containing error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Kept apart from Throwable's own message, which is left unset, so callers must read it with
     * getErrorMessage rather than getMessage.
     */
    private String  errorMessage   = null;


    /**
     * Constructs a SDBException with the specified error code and error message.
     * @param errCode error code
     * @param errMessage error message
     */
    public SDBException(int errCode, String errMessage) {
        super();
        errorCode       = errCode;
        errorMessage    = errMessage;
    }

    /**
     * Constructs a SDBException with the specified error code and error message,cause of this
     * exception is another throwable. This constructor is useful for
     * exception chaining.
     * @param errCode error code
     * @param errMessage error message
     * @param throwable the cause of this exception.
     */
    public SDBException(int errCode, String errMessage, Throwable throwable) {
        // The cause is stored both as the standard chained cause and in the field below, so
        // getCause and getThrowable return the same object.
        super(throwable);
        errorCode       = errCode;
        errorMessage    = errMessage;
        this.throwable  = throwable;
    }

    private Throwable  throwable = null;

    /**
     * Get the cause of this exception
     * @return Throwable representing the cause of this exception
     */
    public Throwable getThrowable() {
        return throwable;
    }
}
