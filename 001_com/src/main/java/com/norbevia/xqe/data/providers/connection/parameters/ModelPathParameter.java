/*
 * Defines the MODEL_PATH connection parameter holding the given string, with both superclass flags
 * passed as true.
 */
package com.norbevia.xqe.data.providers.connection.parameters;

import com.norbevia.xqe.pool.connection.AbstractConnectionParameter;

public final class ModelPathParameter extends AbstractConnectionParameter<String>
{
    public ModelPathParameter(final String modelPath)
    {
        super( "MODEL_PATH", modelPath, true, true );
    }
}
