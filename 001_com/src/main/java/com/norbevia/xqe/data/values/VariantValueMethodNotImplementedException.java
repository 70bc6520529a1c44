/*
 * Subclass of ValueMethodNotImplementedException that passes the method name straight to it.
 */
package com.norbevia.xqe.data.values;

public class VariantValueMethodNotImplementedException extends ValueMethodNotImplementedException
{
    public VariantValueMethodNotImplementedException(String method)
    {
        super(method);
    }
}
