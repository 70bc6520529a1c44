/*
 * Package-private exception that passes a two-parameter message key and its two string arguments
 * to ASTRuntimeException.
 */
package com.norbevia.xqe.ast;

import com.norbevia.xqe.exception.IMessageKey;

final class XQEQueryNodeException extends ASTRuntimeException
{
    private static final long serialVersionUID = -1L;
    
    XQEQueryNodeException(
        IMessageKey.Param2 messageKey,
        String arg1,
        String arg2)

    {
        super(messageKey, arg1, arg2);
    }
}
