package com.norbevia.cdms.ds.sforce.request.session;

/**
 * A fault returned by the Salesforce API for one call.
 */
public class SForceAPIException extends Exception {
    /**
     * Kept fixed so serialized instances stay readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public SForceAPIException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause.
     */
    public SForceAPIException(Throwable cause) {
        super(cause);
    }
}
