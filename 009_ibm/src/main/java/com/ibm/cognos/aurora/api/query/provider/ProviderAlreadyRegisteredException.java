package com.ibm.cognos.aurora.api.query.provider;

/**
 * A data provider is already registered under the name.
 */
public class ProviderAlreadyRegisteredException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ProviderAlreadyRegisteredException(String providerName)
    {
        // The message names the provider whose name is already taken.
        super("A data provider is already registered as: " + providerName);
    }
}
