/*
 * Defines the FORCE_CONNECTION_CREATION connection parameter, fixed to Boolean.TRUE; unlike
 * CATALOG_QUERY, its final superclass flag is false.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public class ForceConnectionCreationParameter extends AbstractConnectionParameter<Boolean>
{
    public ForceConnectionCreationParameter()
    {
        super( "FORCE_CONNECTION_CREATION", Boolean.TRUE, true, false );
    }
}
