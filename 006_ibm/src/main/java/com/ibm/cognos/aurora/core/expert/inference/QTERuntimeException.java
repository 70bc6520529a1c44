/*
 * Abstract unchecked base for planning exceptions that forwards each message key and its arguments
 * to XQERuntimeException. The key's Param0 to Param3 type fixes how many arguments go with it: the
 * one- and two-argument forms take strings, and the three-argument form takes objects.
 */
package com.ibm.cognos.aurora.core.expert.inference;

import com.norbevia.xqe.exception.IMessageKey;
import com.ibm.cognos.aurora.core.expert.exception.XQERuntimeException;

public abstract class QTERuntimeException extends XQERuntimeException {

    private static final long serialVersionUID = 1L;

    public QTERuntimeException(IMessageKey.Param0 message) {
        super(message);
    }
    
    public QTERuntimeException(IMessageKey.Param1 message, String p1) {
        super(message, p1);
    }

    public QTERuntimeException(IMessageKey.Param2 message, String p1, String p2) {
        super(message, p1, p2);        
    }

    public QTERuntimeException(IMessageKey.Param3 message, Object p1, Object p2, Object p3) {
        super(message, p1, p2, p3);        
    }
    
}
