/*
 * Wraps a catalog name under the key CATALOG; the one-argument constructor delegates to the
 * two-argument one, so matching is on by default.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

/**
 *
 * Parameter to identify and match the database catalog.
 */
public final class CatalogParameter extends AbstractConnectionParameter<String> {

    public CatalogParameter(final String catalogName) {
        this(catalogName, true);
    }
    
    /**
     * The caller's isMatchable goes into the fourth base argument, which lets a catalog opt out of
     * matching.
     */
    public CatalogParameter(final String catalogName, final boolean isMatchable) {
        super("CATALOG", catalogName, true, isMatchable);
    }
}
