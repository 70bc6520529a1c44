/*
 * Provider exception for ROLAP errors that logs itself as soon as it is built. Each constructor
 * hands its key and any argument to ProviderException first, then calls log.
 */
package com.norbevia.xqe.data.providers.olap.rolap;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

/**
 * The ROLAP specific runtime exception. Logs itself when created.
 */
public class ROLAPRuntimeException extends ProviderException
{
    private static final long serialVersionUID = 1L;
    
    public ROLAPRuntimeException(IMessageKey.Param0 messageKey)
	{
		super(messageKey);
		log();
	}

	public ROLAPRuntimeException(IMessageKey.Param1 messageKey, String firstArg)
	{
		super(messageKey, firstArg);
		log();
	}
        
    private void log()
	{
        // The logger is fetched for the XQEODP service under ROLAP and Metadata at INFO level on
        // every construction.
        XQELogger logger = XQELog.getLogger(ServiceEnumeration.XQEODP,
        		"ROLAP", "Metadata", LogLevel.INFO);        
        // Nothing is written unless this logger is switched on.
        if (logger.isOn())
        {
            logger.log(this);
        }        
	}
}
