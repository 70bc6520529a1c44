package com.ibm.cognos.jdbc.adaptor.util;

/**
 * An adaptor was found for the driver but is not certified for it, so no adaptor connection is
 * made.
 */
public class UncertifiedAdaptorException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public UncertifiedAdaptorException(String message)
    {
        super(message);
    }
}
