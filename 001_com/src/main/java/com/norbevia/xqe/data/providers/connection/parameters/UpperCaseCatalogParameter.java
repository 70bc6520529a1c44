/*
 * Has the same shape as CatalogParameter and shares its CATALOG key; the name is stored as given,
 * and nothing here upper-cases it.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Parameter to identify and match the database catalog.
 */
public final class UpperCaseCatalogParameter extends AbstractConnectionParameter<String> {

    public UpperCaseCatalogParameter(final String catalogName) {
        this(catalogName, true);
    }

    /**
     * Because the key equals CatalogParameter's, both classes pass the same parameter name to the
     * base class.
     */
    public UpperCaseCatalogParameter(final String catalogName, final boolean isMatchable) {
        super("CATALOG", catalogName, true, isMatchable);
    }
}
