/*
 * Exception type that takes an IMessageKey.Param1 key with one string value and passes both
 * unchanged to the V5RuntimeException constructor.
 */
package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.exception.IMessageKey;

public class V5InvalidPropertyValueException extends V5RuntimeException {
    private static final long serialVersionUID = 1;

    public V5InvalidPropertyValueException(IMessageKey.Param1 key, String arg0) {
        super(key, arg0);
    }
}
