/*
 * Exception type that takes an IMessageKey.Param2 key with two string values and passes all three
 * unchanged to the V5RuntimeException constructor.
 */
package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.exception.IMessageKey;

public class V5InvalidElementException extends V5RuntimeException {
    private static final long serialVersionUID = 1;

    public V5InvalidElementException(IMessageKey.Param2 key, String arg0, String arg1) {
        super(key, arg0, arg1);
    }
}
