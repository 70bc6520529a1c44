/*
 * Provider exception for MDDS that logs itself: every constructor passes its message key, optional
 * cause and message arguments to ProviderException, then calls log(). The overloads match the key
 * type (Param0 to Param3) to the number of arguments supplied. Because logging happens at
 * construction, an instance is logged even if it is never thrown.
 */
package com.norbevia.xqe.data.providers.olap.mdds.util;

import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;

/**
 * MDDSException
 */
public class MDDSException extends ProviderException {
    private static final long serialVersionUID = 1L;

    public MDDSException(){
    	super();
        log();
    }
    
    public MDDSException(IMessageKey.Param0 messageKey){
    	super(messageKey);
        log();
    }

    public MDDSException(IMessageKey.Param0 messageKey, Throwable cause){
    	super(messageKey, cause);
        log();
    }
    
    public MDDSException(IMessageKey.Param1 messageKey, Throwable cause, String s1 ){
    	super(messageKey, cause, s1);
        log();
    }
    
    public MDDSException(IMessageKey.Param1 messageKey, String s1 ){
    	super(messageKey, s1);
        log();
    }
    
    public MDDSException(IMessageKey.Param2 messageKey, String s1, String s2){
    	super(messageKey, s1, s2);
        log();
    }

    public MDDSException(IMessageKey.Param2 messageKey, Throwable cause, Object s1, Object s2){
    	super(messageKey, cause, s1, s2);
        log();
    }

    public MDDSException(IMessageKey.Param3 messageKey, Object s1, Object s2, Object s3){
    	super(messageKey, s1, s2, s3);
        log();
    }

    /**
     * Runs after super(...), so the logged exception already carries its message and cause; it
     * writes only when the Exception logger, which defaults to ERROR, is on.
     */
    private void log(){
        XQELogger logger = MDDSLogger.getLogger("Exception", LogLevel.ERROR);
        if ( logger.isOn() )
            logger.log(this);
    }
}
