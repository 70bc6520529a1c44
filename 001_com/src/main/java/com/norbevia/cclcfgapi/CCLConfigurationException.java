package com.norbevia.cclcfgapi;

/**
 * Raised when the shared configuration cannot be read or a value cannot be resolved.
 */
public class CCLConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CCLConfigurationException(String message)
    {
        super(message);
    }

    /**
     * Keeps the parser's exception as the cause, as load does for files it cannot read.
     */
    public CCLConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
