package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Signals that the consumer side of the pipeline has ended.
 */

public class ConsumerEndedException extends XQERuntimeException
{

    private static final long serialVersionUID = 1L;

    /**
     * Takes a three-parameter message key and passes its parameters to the base exception.
     */
    public ConsumerEndedException(IMessageKey.Param3 messageKey, Object p1, Object p2, Object p3) {
        super(messageKey, p1, p2 ,p3);
    }

   
}
