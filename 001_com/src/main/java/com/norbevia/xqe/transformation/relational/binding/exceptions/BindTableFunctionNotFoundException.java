package com.norbevia.xqe.transformation.relational.binding.exceptions;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.transformation.v5.binding.BindRuntimeException;

/**
 * Exception for when a table function with a given name is not found.
 */
public class BindTableFunctionNotFoundException extends BindRuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor.
     *
     * @param desc the description of the exception
     */
    public BindTableFunctionNotFoundException(String desc)
    {
        // This uses a UDF message key, not a planner key like the other bind exceptions, so it
        // reports under that category.
        super(XQEMessageKeys.UDF_TableFunctionNotFound, desc);
    }
}
