package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * This is an exception caused by a caller not following the execute contract.
 *
 */
public class MalformedExecuteRequestException extends XQERuntimeException
{
    /**
     * Wraps a message key that takes no parameters.
     */
    public MalformedExecuteRequestException(IMessageKey.Param0 messageKey)
    {
        super(messageKey);
    }

    static final long serialVersionUID = 8897428374824723L;
}
