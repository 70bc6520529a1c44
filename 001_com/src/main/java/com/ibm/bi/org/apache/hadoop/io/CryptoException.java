package com.ibm.bi.org.apache.hadoop.io;

/**
 * Failure of a crypto operation of an {@link ICryptoProvider}; wraps the provider's own exception.
 */
public class CryptoException extends java.io.IOException
{
    private static final long serialVersionUID = 1L;

    /**
     * Being an IOException, it can leave methods that only declare IOException, such as stream
     * code.
     */
    public CryptoException(String message)
    {
        super(message);
    }

    public CryptoException(Throwable cause)
    {
        super(cause);
    }

    public CryptoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
