/*
 * Final unchecked exception for planning-engine errors, such as enabling lock-node mode twice.
 * Each constructor pairs a message key of matching Param arity with that many arguments and passes
 * them to QTERuntimeException unchanged.
 */
package com.ibm.cognos.aurora.core.expert.inference;

import com.norbevia.xqe.exception.IMessageKey;

public final class QTEEngineException extends QTERuntimeException {

    private static final long serialVersionUID = 1L;

    public QTEEngineException(IMessageKey.Param0 message) {
        super(message);
    }

    public QTEEngineException(IMessageKey.Param1 message, String p1) {
        super(message, p1);
    }

    public QTEEngineException(IMessageKey.Param2 message, String p1, String p2) {
        super(message, p1, p2);
    }
    
    public QTEEngineException(IMessageKey.Param3 message, Object p1, Object p2, Object p3) {
        super(message, p1, p2, p3);
    }

}
