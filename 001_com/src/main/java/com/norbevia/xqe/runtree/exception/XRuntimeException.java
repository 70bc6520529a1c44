/*
 * Abstract base for run tree runtime errors, letting callers catch them all as one type. Each
 * constructor forwards its arguments unchanged to XQERuntimeException. The constructors pair a
 * message key of arity Param0 to Param3 with the matching number of arguments, with an optional
 * cause on most forms.
 */
package com.norbevia.xqe.runtree.exception;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/*
 * Base class for the run time errors. 
 */

public abstract class XRuntimeException extends XQERuntimeException {
	private static final long serialVersionUID = 1L;

    public XRuntimeException() {
        super();
    }

    public XRuntimeException(final Throwable cause) {
        super(cause);
    }

    public XRuntimeException(final IMessageKey.Param0 messageKey) {
        super(messageKey);
    }

    public XRuntimeException(final IMessageKey.Param0 messageKey, final Throwable cause) {
        super(messageKey, cause);
    }

    public XRuntimeException(final IMessageKey.Param1 messageKey, final String firstArg) {
        super(messageKey, firstArg);
    }

    public XRuntimeException(final IMessageKey.Param1 messageKey, final Throwable cause, final String firstArg) {
        super(messageKey, cause, firstArg);
    }

    public XRuntimeException(final IMessageKey.Param2 messageKey, final String arg1, final String arg2) {
        super(messageKey, arg1, arg2);
    }

    public XRuntimeException(final IMessageKey.Param2 messageKey, final Throwable aCause, final String arg1, final String arg2) {
        super(messageKey, aCause, arg1, arg2);
    }
    
    /**
     * The three-argument form takes Object values rather than Strings and, unlike the smaller
     * arities, has no variant with a cause.
     */
    public XRuntimeException(final IMessageKey.Param3 messageKey, final Object arg1, final Object arg2, final Object arg3 ) {
        super(messageKey, arg1, arg2, arg3);
    }

}
