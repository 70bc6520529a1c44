package com.ibm.bi.platform.moser.common.utils;

/**
 * An error of the module (modelling service) utilities: a module, format or expression that can't
 * be read or written. The cause, when there is one, tells what failed underneath.
 */
public class MoserException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public MoserException(String message)
    {
        super(message);
    }

    public MoserException(Throwable cause)
    {
        // The cause's message becomes this message, so a wrapped error reads the same; a null
        // cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public MoserException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
