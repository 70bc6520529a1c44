/*
 * Runtime exception for OLAP run-tree nodes; each constructor passes its arguments unchanged to
 * XRuntimeException, allowing no message, a wrapped cause, or a message key with zero or one
 * argument.
 */
package com.norbevia.xqe.runtree.olap;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.runtree.exception.XRuntimeException;

public class OLAPXNodeRuntimeException extends XRuntimeException
{

    private static final long    serialVersionUID= 0L;
    
    public OLAPXNodeRuntimeException()
    {
        super();
    }

    public OLAPXNodeRuntimeException(Throwable cause)
    {
        super(cause);
    }

    public OLAPXNodeRuntimeException(IMessageKey.Param1 messageKey, String firstArg)
    {
        super(messageKey, firstArg);
    }

    public OLAPXNodeRuntimeException(IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }
}
