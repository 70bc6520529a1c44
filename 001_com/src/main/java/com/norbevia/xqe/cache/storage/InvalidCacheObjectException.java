package com.norbevia.xqe.cache.storage;

import com.norbevia.xqe.exception.IInternalException;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Wrapper Exception to catch misuse of Cache Objects. Usually instantiation Exceptions.
 */
public class InvalidCacheObjectException extends XQERuntimeException implements IInternalException
{
    private static final long serialVersionUID = 6879936506659254161L;

    public InvalidCacheObjectException(Throwable t)
    {
        super(t);
    }
}
