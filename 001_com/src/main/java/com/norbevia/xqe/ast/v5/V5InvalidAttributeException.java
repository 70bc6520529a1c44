/*
 * V5 runtime exception whose constructors pass a one- or two-parameter message key and its string
 * arguments to the parent.
 */
package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.exception.IMessageKey;

public class V5InvalidAttributeException extends V5RuntimeException {

    private static final long serialVersionUID = 1L;

    public V5InvalidAttributeException(IMessageKey.Param2 key, String arg0, String arg1) {
        super(key, arg0, arg1);
    }

    public V5InvalidAttributeException(IMessageKey.Param1 key, String arg0) {
        super(key, arg0);
    }  

}
