package com.norbevia.pogo.bibus;

/**
 * A command sent over the bus could not be carried out: the request could not be built or sent,
 * or the reply could not be read.
 */
public class CommandExecutionException extends Exception {

    /**
     * SoapFaultException extends this class, so catching it also catches fault replies.
     */
    private static final long serialVersionUID = 1L;

    public CommandExecutionException(String message) {
        super(message);
    }

    public CommandExecutionException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandExecutionException(Throwable cause) {
        super(cause);
    }
}
