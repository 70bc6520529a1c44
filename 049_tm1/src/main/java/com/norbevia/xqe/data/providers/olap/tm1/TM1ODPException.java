/*
 * Exception type of the TM1 provider whose constructors only pass their message key, cause and
 * message arguments on to ProviderException. The overload is chosen by the key's arity type,
 * Param0 through Param6, so the number of arguments passed must match the number the key expects.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.exception.IMessageKey;

public class TM1ODPException extends ProviderException {
    private static final long serialVersionUID = 1L;

    public TM1ODPException() {
        super();
    }

    /**
     * @param theMessageKey
     */
    public TM1ODPException(IMessageKey.Param0 theMessageKey) {
        // A key without parameters; the message comes from the key alone.
        super(theMessageKey);
    }

    /**
     * Takes String arguments, while the Param3 and later overloads take Object values.
     */
    public TM1ODPException(IMessageKey.Param1 messageKey, String arg1) {
        super(messageKey, arg1);
    }
    
    public TM1ODPException(IMessageKey.Param2 messageKey, String arg1,  String arg2) {
        super(messageKey, arg1, arg2);
    }

    public TM1ODPException(IMessageKey.Param3 messageKey, Object p1, Object p2, Object p3) {
        super(messageKey, p1, p2, p3);
    }
    
    /**
     * 
     * @param aCause
     */
    public TM1ODPException(Throwable aCause) {
        super(aCause);
    }

    /**
     * @param theMessageKey
     * @param aCause
     */
    public TM1ODPException(IMessageKey.Param0 theMessageKey, Throwable aCause) {
        // Key plus cause, with no message arguments.
        super(theMessageKey, aCause);
    }

    /**
     * With a cause, the cause comes before the message arguments, in this and the following
     * overloads.
     */
    public TM1ODPException(IMessageKey.Param1 messageKey, Throwable cause, String arg1) {
        super(messageKey, cause, arg1);
    }
    
    public TM1ODPException(IMessageKey.Param2 messageKey, Throwable cause, Object p1, Object p2) {
        super(messageKey, cause,  p1, p2);
    }
    
    public TM1ODPException(IMessageKey.Param3 messageKey, Throwable cause, Object p1, Object p2, Object p3) {
        super(messageKey, cause, p1, p2, p3);
    }

    public TM1ODPException(IMessageKey.Param4 messageKey, Object p1, Object p2, Object p3, Object p4) {
        super(messageKey, p1, p2, p3, p4);
    }

    public TM1ODPException(IMessageKey.Param6 messageKey, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) {
        super(messageKey, p1, p2, p3, p4, p5, p6);
    }
}
