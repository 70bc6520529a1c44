/*
 * An unchecked exception that stores its message in its own field and returns it from getMessage.
 */
package com.norbevia.xqe.util.fds;

public class FDSException extends RuntimeException {
    private static final long serialVersionUID = 1;
    private String message;

    public FDSException(String errorMessage) {
        this.message = errorMessage;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

}
