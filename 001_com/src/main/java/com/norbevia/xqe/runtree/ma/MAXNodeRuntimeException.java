/*
 * Concrete XRuntimeException for the MA run tree nodes. Its five constructors forward a message
 * key of arity zero or one, an optional cause and at most one String argument to the base.
 */
package com.norbevia.xqe.runtree.ma;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.runtree.exception.XRuntimeException;

public class MAXNodeRuntimeException extends XRuntimeException {

    /**
     * Serial version here is 0L, unlike the 1L used by the sibling exceptions.
     */
    private static final long serialVersionUID = 0L;

    public MAXNodeRuntimeException() {
        super();
    }

    public MAXNodeRuntimeException(final IMessageKey.Param0 messageKey) {
        super(messageKey);
    }

    public MAXNodeRuntimeException(final IMessageKey.Param0 messageKey, final Throwable cause) {
        super(messageKey, cause);
    }

    public MAXNodeRuntimeException(final IMessageKey.Param1 messageKey, final String firstArg) {
        super(messageKey, firstArg);
    }

    public MAXNodeRuntimeException(final IMessageKey.Param1 messageKey, final Throwable cause, final String firstArg) {
        super(messageKey, cause, firstArg);
    }
}
