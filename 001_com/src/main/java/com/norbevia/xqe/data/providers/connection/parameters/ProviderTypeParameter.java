/*
 * Wraps a provider type string under the key PROVIDER_TYPE, passing true for both base flags; no
 * constructor lets callers change them.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 *
 * Represents a provider_type parameter.
 */
public class ProviderTypeParameter extends AbstractConnectionParameter<String> {

    public ProviderTypeParameter(final String providerType) {
        super("PROVIDER_TYPE", providerType, true, true);
    }
}
