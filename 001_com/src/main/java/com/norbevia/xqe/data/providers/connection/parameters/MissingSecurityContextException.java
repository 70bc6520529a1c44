package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.data.model.ProviderException;

/**
 *
 * Use when a ConnectionParameter Factory has inadequate security data to satisfy the requirements of the query engine, the specific data provider, or the
 * expected back end.
 */
public class MissingSecurityContextException extends ProviderException {

    /**
     * Adds no state; only the type distinguishes it from ProviderException.
     */
    private static final long serialVersionUID = 1L;

}
