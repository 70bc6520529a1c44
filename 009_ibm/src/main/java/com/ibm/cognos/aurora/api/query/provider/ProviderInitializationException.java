package com.ibm.cognos.aurora.api.query.provider;

/**
 * The data provider could not be made or initialized; the cause says why.
 */
public class ProviderInitializationException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProviderInitializationException(String providerName, Throwable cause)
    {
        // The cause is kept so the reason for the failure reaches the caller.
        super("The data provider could not be initialized: " + providerName, cause);
    }
}
