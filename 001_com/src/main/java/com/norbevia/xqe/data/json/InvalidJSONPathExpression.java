/*
 * Unchecked exception built from a parameterless message key, which it passes unchanged to its
 * superclass.
 */
package com.norbevia.xqe.data.json;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.runtree.exception.XRuntimeException;

public class InvalidJSONPathExpression extends XRuntimeException
{

    private static final long serialVersionUID = 1L;
    
    public InvalidJSONPathExpression(IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }

}
