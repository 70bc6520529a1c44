/*
 * A runtime exception for this module's errors that carries a typed message key, up to six
 * substitution values and an optional cause, all passed unchanged to LocalizedRuntimeException.
 * Each constructor pairs a ParamN key with N Object values. The static wrap methods turn any
 * Throwable into one of these.
 */
package com.ibm.cognos.aurora.qls.exception;

import com.ibm.cognos.aurora.api.exception.CoreMessageKeys;
import com.norbevia.xqe.exception.IMessageKey;
import com.ibm.cognos.aurora.api.exception.LocalizedRuntimeException;

public class QLSRuntimeException extends LocalizedRuntimeException {

    private static final long serialVersionUID = 1L;

    public QLSRuntimeException(IMessageKey.Param0 messageKey) {
        super(messageKey);
    }

    public QLSRuntimeException(IMessageKey.Param1 messageKey, Object par1) {
        super(messageKey, par1);
    }

    public QLSRuntimeException(IMessageKey.Param2 messageKey, Object par1, Object par2) {
        super(messageKey, par1, par2);
    }

    public QLSRuntimeException(IMessageKey.Param3 messageKey, Object par1, Object par2, Object par3) {
        super(messageKey, par1, par2, par3);
    }

    public QLSRuntimeException(IMessageKey.Param4 messageKey, Object par1, Object par2, Object par3, Object par4) {
        super(messageKey, par1, par2, par3, par4);
    }

    public QLSRuntimeException(IMessageKey.Param5 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5) {
        super(messageKey, par1, par2, par3, par4, par5);
    }

    public QLSRuntimeException(IMessageKey.Param6 messageKey, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6) {
        super(messageKey, par1, par2, par3, par4, par5, par6);
    }
    
    /**
     * The constructors that take a cause put the Throwable before the values, so new
     * QLSRuntimeException(MOD_MemberNotFound, e, name) wraps e and fills one value.
     */
    public QLSRuntimeException(IMessageKey.Param0 messageKey, Throwable aCause) {
        super(messageKey, aCause);
    }

    public QLSRuntimeException(IMessageKey.Param1 messageKey, Throwable aCause, Object par1) {
        super(messageKey, aCause, par1);
    }

    public QLSRuntimeException(IMessageKey.Param2 messageKey, Throwable aCause, Object par1, Object par2) {
        super(messageKey, aCause, par1, par2);
    }

    public QLSRuntimeException(IMessageKey.Param3 messageKey, Throwable aCause, Object par1, Object par2, Object par3) {
        super(messageKey, aCause, par1, par2, par3);
    }

    public QLSRuntimeException(IMessageKey.Param4 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4) {
        super(messageKey, aCause, par1, par2, par3, par4);
    }

    public QLSRuntimeException(IMessageKey.Param5 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5) {
        super(messageKey, aCause, par1, par2, par3, par4, par5);
    }

    public QLSRuntimeException(IMessageKey.Param6 messageKey, Throwable aCause, Object par1, Object par2, Object par3, Object par4, Object par5, Object par6) {
        super(messageKey, aCause, par1, par2, par3, par4, par5, par6);
    }
    
    public static RuntimeException wrap(Throwable e) {
        return wrap(null, e);
    }
    
    public static RuntimeException wrap(IMessageKey.Param0 key, Throwable e) {
        // An existing QLSRuntimeException is returned as it is, keeping its own key and values and
        // ignoring the given key, so repeated wrapping adds no layers.
        if (e instanceof QLSRuntimeException) {
            return (QLSRuntimeException)e;
        }
        // For example, wrap(ioEx) arrives with a null key and yields
        // QLSRuntimeException(GEN_FoundInternalError, ioEx), while wrap(MOD_AllMemberNotKnown,
        // ioEx) takes the else branch. Other RuntimeExceptions are wrapped too, not returned.
        if (key == null) {
            return new QLSRuntimeException(CoreMessageKeys.GEN_FoundInternalError, e);
        }
        else {
            return new QLSRuntimeException(key, e);
        }
        
    }

}
