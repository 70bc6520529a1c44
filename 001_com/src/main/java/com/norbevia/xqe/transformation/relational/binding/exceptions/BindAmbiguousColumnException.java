package com.norbevia.xqe.transformation.relational.binding.exceptions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;

/**
 * Exception for when an ambiguous column name is found.
 */
public class BindAmbiguousColumnException extends BindRuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param desc the description of the exception
     */
    public BindAmbiguousColumnException(String desc)
    {
        // The message key fixes the error category; callers supply only the detail text naming the
        // column.
        super(XQEMessageKeys.PLN_AmbiguousColumnReference, desc);
    }
}
