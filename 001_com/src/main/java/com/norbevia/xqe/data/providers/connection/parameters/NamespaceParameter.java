/*
 * Defines the NAMESPACE connection parameter holding the given string, with both superclass flags
 * passed as true.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public final class NamespaceParameter extends AbstractConnectionParameter<String>
{
    public NamespaceParameter(final String namespace) 
    {
        super( "NAMESPACE", namespace, true, true );
    }
}
