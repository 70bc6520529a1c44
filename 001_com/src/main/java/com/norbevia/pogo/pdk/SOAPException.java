package com.norbevia.pogo.pdk;

/**
 * Raised when a SOAP message can't be read or written: the XML is not well formed, or it has no
 * SOAP envelope.
 */
public class SOAPException extends PogoException {

    /**
     * Kept fixed so that serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public SOAPException(String message) {
        super(message);
    }

    public SOAPException(String message, Throwable cause) {
        super(message, cause);
    }
}
