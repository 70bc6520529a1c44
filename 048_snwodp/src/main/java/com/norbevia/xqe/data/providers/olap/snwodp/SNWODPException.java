/*
 * Provider exception that writes itself to the "Exception" logger as soon as it is constructed,
 * whenever that logger is on. Each constructor hands its message key, optional cause and string
 * parameters to ProviderException first and only then calls log, so the logged object already
 * carries its message and cause.
 */
package com.norbevia.xqe.data.providers.olap.snwodp;

import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.trace.XQELogger;

public class SNWODPException  extends ProviderException{

	private static final long serialVersionUID = 1L;
	
	
	public SNWODPException(IMessageKey.Param0 messageKey) {
		super(messageKey);
		log();
	}
	
	public SNWODPException(IMessageKey.Param0 messageKey, Throwable cause) {
		super(messageKey, cause);
		log();
	}

		
	public SNWODPException(IMessageKey.Param1 messageKey, String param1) {
		super(messageKey, param1);
		log();
	}
	
	public SNWODPException (IMessageKey.Param1 messageKey, Throwable cause, String param1) {
		super( messageKey, cause, param1);
		log();
	}
	

	
	public SNWODPException(IMessageKey.Param2 messageKey, String param1, String param2) {
		super(messageKey, param1, param2);
		 log();
	}
	
	
	
	
	private void log() {
		XQELogger logger = SNWODPLog.getLogger("Exception");
		if (logger.isOn()) {
			logger.log(this);
		}
	}
	
}
