package com.ibm.cognos.aurora.api.query.provider;

/**
 * No data provider is registered under the name.
 */
public class NoSuchProviderException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NoSuchProviderException(String providerName)
    {
        // The message names the provider that was asked for.
        super("No data provider is registered as: " + providerName);
    }
}
