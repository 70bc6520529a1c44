package com.ibm.cognos.aurora.core.expert.exception;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.norbevia.xqe.exception.IMessageKey;
import com.ibm.cognos.aurora.api.exception.LocalizedRuntimeException;

/**
 * Runtime exception whose message comes from a typed message key; the ParamN key type fixes how
 * many message arguments each constructor takes.
 */
public class XQERuntimeException extends LocalizedRuntimeException {
    private static final long serialVersionUID = 1L;
    
    public XQERuntimeException(IMessageKey.Param0 messageKey) {
        super(messageKey);
    }
    
    public XQERuntimeException(IMessageKey.Param1 messageKey, Object par1) {
        super(messageKey, par1);
    }

    public XQERuntimeException(IMessageKey.Param2 messageKey, Object par1, Object par2) {
        super(messageKey, par1, par2);
    }

    public XQERuntimeException(IMessageKey.Param3 messageKey, Object par1, Object par2, Object par3) {
        super(messageKey, par1, par2, par3);
    }

    public XQERuntimeException(IMessageKey.Param4 messageKey, Object par1, Object par2, Object par3, Object par4) {
        super(messageKey, par1, par2, par3, par4);
    }

    public XQERuntimeException(IMessageKey.Param5 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5) {
        super(messageKey, par1, par2, par3, par4, par5);
    }
    
    public XQERuntimeException(IMessageKey.Param6 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6) {
        super(messageKey, par1, par2, par3, par4, par5, par6);
    }
    
    /**
     * The constructors taking a cause mirror the plain ones, with the cause placed before the
     * message arguments.
     */
    public XQERuntimeException(IMessageKey.Param0 messageKey, Throwable aCause) {
        super(messageKey, aCause);
    }

    public XQERuntimeException(IMessageKey.Param1 messageKey, Throwable aCause, Object par1) {
        super(messageKey, aCause, par1);
    }

    public XQERuntimeException(IMessageKey.Param2 messageKey, Throwable aCause, Object par1, Object par2) {
        super(messageKey, aCause, par1, par2);
    }

    public XQERuntimeException(IMessageKey.Param3 messageKey, Throwable aCause, Object par1, Object par2, Object par3) {
        super(messageKey, aCause, par1, par2, par3);
    }

    public XQERuntimeException(IMessageKey.Param4 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4) {
        super(messageKey, aCause, par1, par2, par3, par4);
    }

    public XQERuntimeException(IMessageKey.Param5 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5) {
        super(messageKey, aCause, par1, par2, par3, par4, par5);
    }
    
    public XQERuntimeException(IMessageKey.Param6 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6) {
        super(messageKey, aCause, par1, par2, par3, par4, par5, par6);
    }
    
    /**
     * Wrap a throwable in a runtime exception
     * 
     * @param e  Exception to wrap
     * @return the wrapping runtime exception
     */
    public static RuntimeException wrap(Throwable e) {
        // A null key makes the result carry the generic internal error message.
        return wrap(null, e);
    }
    
    /**
     * Smart way to wrap an exception in an XQERuntimeException. 
     * 
     * - If the sent in exception is an XQERuntimeException, we just return it, otherwise we 
     *   wrap it in an XQERuntimeException
     * 
     * - Without a key, the new XQERuntimeException includes the generic internal error message.
     * 
     * @param key  Message key for the new exception, or null for the generic internal error
     * @param e  Exception to wrap in a runtime exception if it is not already one
     * @return the wrapping runtime exception
     */
    public static RuntimeException wrap( IMessageKey.Param0 key, Throwable e) {

        // An existing XQERuntimeException is returned as is, so its own key and arguments win over
        // the key passed in, and wrapping it twice adds no layer.
        if (e instanceof XQERuntimeException) {
            return (XQERuntimeException) e;
        } else {
            if (key == null) {
                // The caught throwable is kept as the cause, so the original stack trace is not
                // lost.
                return new XQERuntimeException(CoreMessageKeys.GEN_FoundInternalError, e);
            } else {
                return new XQERuntimeException(key, e);
            }
        }        
    }  
}
