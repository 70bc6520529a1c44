package com.ibm.cognos.aurora.core.expert.ast;

import com.norbevia.xqe.exception.IMessageKey;
import com.ibm.cognos.aurora.core.expert.exception.XQERuntimeException;

/**
 * Exception thrown by AST runtime, is subclass of runtime exception so that runtime doesn't require handling anything special
 * for the exception.
 */
public abstract class ASTRuntimeException extends XQERuntimeException {

    /**
     * Exceptions are serializable, so a fixed serialVersionUID is declared.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * The node description and the message fill the two parameters of the message key.
     */
    public ASTRuntimeException(IMessageKey.Param2 messageKey, String node, String msg) {
        super(messageKey, node, msg);
    }

}
