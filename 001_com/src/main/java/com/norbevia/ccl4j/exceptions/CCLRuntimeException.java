package com.norbevia.ccl4j.exceptions;

/**
 * Unchecked wrapper for a failure of the common platform layer (configuration, content store,
 * security calls) that the caller does not handle itself.
 */
public class CCLRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause comes first and the message second, the reverse of RuntimeException's own
     * constructor.
     */
    public CCLRuntimeException(Throwable cause, String message)
    {
        super(message, cause);
    }
}
