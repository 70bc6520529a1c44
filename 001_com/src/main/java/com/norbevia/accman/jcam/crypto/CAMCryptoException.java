package com.norbevia.accman.jcam.crypto;

/**
 * Raised by the access manager's cryptographic services: key store, encryption, secure
 * connections, tokens and GSS negotiation.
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
