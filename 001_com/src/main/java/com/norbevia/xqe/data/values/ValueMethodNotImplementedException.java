package com.norbevia.xqe.data.values;

import com.norbevia.xqe.exception.XQEMessageKeys;

/**
 * 
 * Thrown when a method is attempted to be invoked for a specific IValue type,
 * but this method doesn't exist for that Value type.
 * 
 */
public class ValueMethodNotImplementedException
    extends ValueRuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Note: can also use the message argument to include extra info where
     * possible.
     * 
     * @param arguments
     */
    public ValueMethodNotImplementedException(final String arguments)
    {
        // Always uses the not-implemented message key; the text names the method or value type
        // involved.
        super(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL, arguments);
    }
}
