/*
 * Unchecked exception that carries an XQE message key, with or without an underlying cause; the
 * MBean adapter and table code throw it when MBean access or row handling fails.
 */
package com.norbevia.xqe.mib.agent;

import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQERuntimeException;

/**
 * Runtime exception related to MIB events.
 */
public class MibRuntimeException extends XQERuntimeException {
    private static final long serialVersionUID = -6483718785004581443L;

    public MibRuntimeException(){
      super();
      
    }
    
    public MibRuntimeException(IMessageKey.Param0 messageKey){
      super(messageKey);
    }
    
    /**
     * Keeps the caught exception as the cause.
     */
    public MibRuntimeException(IMessageKey.Param0 messageKey, Throwable cause){
        super(messageKey, cause);
      }
}
