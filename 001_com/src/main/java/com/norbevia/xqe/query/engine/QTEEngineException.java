/*
 * A final exception built on QTERuntimeException. Each constructor takes a message key typed by
 * its argument count, from Param0 to Param3, together with that many arguments, and forwards them
 * to the matching superclass constructor. The three-argument form takes Objects rather than
 * Strings, and there is no argument-free constructor.
 */
package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.exception.IMessageKey;

public final class QTEEngineException extends QTERuntimeException {

    private static final long	serialVersionUID	= 1;

 
    public QTEEngineException( IMessageKey.Param0 messageKey ) {
        super(messageKey);
    }
    
    public QTEEngineException( IMessageKey.Param1 messageKey, String parm1 ) {
        super(messageKey, parm1);
    }

    public QTEEngineException( IMessageKey.Param2 messageKey, String parm1, String parm2 ) {
        super(messageKey, parm1, parm2);
    }

    public QTEEngineException( IMessageKey.Param3 messageKey, Object parm1, Object parm2, Object parm3 ) {
        super(messageKey, parm1, parm2, parm3);
    }
}
