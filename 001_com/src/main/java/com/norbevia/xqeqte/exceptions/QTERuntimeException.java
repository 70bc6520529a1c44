package com.norbevia.xqeqte.exceptions;

/**
 * Base runtime exception class for QTE exceptions.
 *
 */
public abstract class QTERuntimeException extends RuntimeException {
    /**
     * SerialUID
     */
    private static final long serialVersionUID = 1L;


    /**
     * QTERuntimeException constructor
     */
    public QTERuntimeException() {
        // The no-argument form leaves the message null, so subclasses carry their details in their
        // own fields.
        super();
    }

    /**
     * QTERuntimeException constructor
     */
    public QTERuntimeException(String message) {
        super(message);
    }

}
