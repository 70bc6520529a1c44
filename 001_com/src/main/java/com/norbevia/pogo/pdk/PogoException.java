package com.norbevia.pogo.pdk;

/**
 * The checked exception of the message framework: a handler or a service failed to process a
 * message.
 */
public class PogoException extends Exception {

    /**
     * Kept fixed so that serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public PogoException() {
        super();
    }

    public PogoException(String message) {
        super(message);
    }

    public PogoException(String message, Throwable cause) {
        super(message, cause);
    }

    public PogoException(Throwable cause) {
        super(cause);
    }
}
