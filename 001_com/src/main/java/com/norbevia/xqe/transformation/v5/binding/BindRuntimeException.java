/*
 * Runtime exception for the bind phase; each constructor passes a message key, typed by how many
 * arguments it takes, and that many strings to XQERuntimeException.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Exceptions that occurs in bind phase.
 * 
 */
public class BindRuntimeException extends XQERuntimeException {

    private static final long serialVersionUID = 1L;

    public BindRuntimeException(IMessageKey.Param0 messageKey) {
        super(messageKey);
    }

    public BindRuntimeException(IMessageKey.Param1 messageKey, String arg0) {
        super(messageKey, arg0);
    }

    /**
     * Param2 keys need exactly two arguments, so this overload pairs them.
     */
    public BindRuntimeException(IMessageKey.Param2 messageKey,
            String arg0, String arg1) {
        super(messageKey, arg0, arg1);
    }

}
