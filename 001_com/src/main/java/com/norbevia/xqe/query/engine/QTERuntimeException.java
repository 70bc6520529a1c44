/*
 * Abstract base for the engine's runtime exceptions, extending XQERuntimeException. It offers an
 * argument-free constructor and one constructor per message-key arity, Param0 through Param3, and
 * each passes the key and its arguments unchanged to the matching superclass constructor.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

public abstract class QTERuntimeException extends XQERuntimeException {

    private static final long	serialVersionUID	= 1;

    public QTERuntimeException() {
        super();
    }
 
    public QTERuntimeException( IMessageKey.Param0 messageKey ) {
        super(messageKey);
    }
    
    public QTERuntimeException( IMessageKey.Param1 messageKey, String parm1 ) {
        super(messageKey, parm1);
    }

    public QTERuntimeException( IMessageKey.Param2 messageKey, String parm1, String parm2 ) {
        super(messageKey, parm1, parm2);
    }

    public QTERuntimeException( IMessageKey.Param3 messageKey, Object parm1, Object parm2, Object parm3 ) {
        super(messageKey, parm1, parm2, parm3);
    }
}
