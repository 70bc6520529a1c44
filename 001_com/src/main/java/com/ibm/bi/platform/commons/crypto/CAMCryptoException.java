/*
 * Checked exception of the platform crypto code, with a message and optionally the underlying
 * cause.
 */
package com.ibm.bi.platform.commons.crypto;

/**
 * Failure of a crypto operation.
 */
public class CAMCryptoException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CAMCryptoException(String message)
    {
        super(message);
    }

    public CAMCryptoException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
