package com.norbevia.xqe.transformation.relational.binding.exceptions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;

/**
 * Exception for when the native SQL query is invalid.
 */
public class BindNativeSQLException extends BindRuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param desc the description of the exception
     */
    public BindNativeSQLException(String desc)
    {
        // The message key fixes the error category; callers supply only the detail text about the
        // query.
        super(XQEMessageKeys.PLN_InvalidNativeSQLQuery, desc);
    }
}
