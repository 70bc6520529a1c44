/*
 * Declares a serializable subtype of XQERuntimeException with two constructors, one without a
 * cause and one that wraps one.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.exception.XQERuntimeException;

public class PipeConsumerEndedException extends XQERuntimeException
{

    private static final long serialVersionUID = 1L;

    public PipeConsumerEndedException()
    {
        super();
    }

    public PipeConsumerEndedException(final Throwable aCause)
    {
        super(aCause);
    }
}
