/*
 * Defines the CATALOG_QUERY connection parameter, fixed to Boolean.TRUE, with both superclass
 * flags passed as true.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class CatalogQueryHintParameter extends AbstractConnectionParameter<Boolean>
{
    public CatalogQueryHintParameter()
    {
        super( "CATALOG_QUERY", Boolean.TRUE, true, true );
    }
}
