/*
 * Concrete runtime error type whose two constructors hand either nothing or a zero-argument
 * message key straight to XRuntimeException.
 */
package com.norbevia.xqe.runtree.exception;

import com.norbevia.xqe.exception.IMessageKey;

public class XCardinalityViolation extends XRuntimeException {

    private static final long serialVersionUID = 1L;

    public XCardinalityViolation() {
        super();
    }

    public XCardinalityViolation(final IMessageKey.Param0 messageKey) {
        super(messageKey);
    }
}
